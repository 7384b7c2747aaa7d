/*
 * Keeps a fixed set of map files in a folder on the device and fetches them over HTTP. The static
 * storage directory, chosen by setInternal, is shared by every path getter, so switching it
 * redirects all later reads and downloads. downloadAllFiles fetches each file in list order
 * through download, which sends an empty message to the caller's Handler after every chunk. The
 * receiver then reads the byte and file counters through the getters to show progress.
 * newerVersionExists compares the first line of the remote and local version files.
 */
package com.rennolix.osm_fileset_loader;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FileSetLoader {

  public static final String INTERNAL_PHONE_PREF="internal_phone";

  private static FileSetLoader instance = null;
  /**
   * Static so the static path getters can use it without an instance; setInternal overwrites it
   * for every user of this class.
   */
  private static File storageDir = Environment.getExternalStorageDirectory();

  private final static String localPath = "/bikerouter_maps/";
  
  private final static String remotePath = "http://www.maps-host.example/maps/";
  private List<String> fileSet;
  private static final String versionFile = "version.txt";
  private static final String waypointFile = "001.bin";
  private static final String pathsFile = "002.bin";
  private static final String tracksFile = "003.bin";
  
  private int bytesTotal = 0;
  private int bytesDone = 0;
  private int filesDone = 0;
  
  /**
   * Uses app-private storage when internal is true, otherwise external storage; only paths built
   * after the call are affected.
   */
  public void setInternal(Context context,boolean internal) {
 	  if (internal) {
 		  storageDir = context.getFilesDir();
 	  } else {
 	  	storageDir = Environment.getExternalStorageDirectory();
 	  }
  }
  
  /**
   * Creates the instance lazily on first call; later calls return that same object.
   */
  public static FileSetLoader getInstance() {
    if (FileSetLoader.instance == null)
      FileSetLoader.instance = new FileSetLoader();
    return FileSetLoader.instance;
  }
  
  /**
   * Joins the storage directory, the map folder and the file name; an empty name yields the folder
   * itself, as downloadAllFiles uses it.
   */
  public static String getLocalPath(String file) {
  	return storageDir + localPath + file;
  }
  
  public static String getWayPointFile() {
    return FileSetLoader.getLocalPath(waypointFile);
  }

  public static String getPathsFile() {
    return FileSetLoader.getLocalPath(pathsFile);
  }
  
  public static String getTracksFile() {
  	return FileSetLoader.getLocalPath(tracksFile);
  }
  
  /**
   * The version file is listed first, so it is downloaded before the map data files.
   */
  public FileSetLoader() {
    fileSet = new ArrayList<String>();
    fileSet.add(versionFile);
    fileSet.add(waypointFile);
    fileSet.add(pathsFile);
    fileSet.add(tracksFile);
  }

  public boolean localFileExists(String file) {
    File f = new File(getLocalPath(file));		
    return f.exists();
  }

  /**
   * Returns false as soon as one listed file is missing locally.
   */
  public boolean allFilesExist() {
	for (String s : fileSet) {
      if (!localFileExists(s))
		return false;
	}
	return true;
  }

  /**
   * Stops at the first file that fails and returns false; that file is not left behind.
   */
  public boolean downloadAllFiles(Handler myHandle) {
	// filesDone is raised before each download, so during the second file it reads 2 of
	// getFilesTotal.
	filesDone = 0;
    File osd = new File(getLocalPath(""));
    osd.mkdirs();
    for (String s : fileSet) {
	  filesDone += 1;
	  if (!download(s, myHandle))
	    return false;
    }
    try {
      // The final message after all files succeed lets the receiver see the finished state; errors
      // from the Handler are ignored so they cannot abort the load.
      myHandle.sendMessage(myHandle.obtainMessage());
    } catch (Throwable t) {
    } 
    return true;
  }
  
  /**
   * Returns -1 when the first line is missing, is not a number or cannot be read; both streams are
   * closed in every case.
   */
  private int getVersion(InputStream is) {
    int ivr = -1;
	DataInputStream inp = new DataInputStream(is);
	try {
      String v = inp.readLine();
      try {
        ivr = Integer.parseInt(v);
      } catch (NumberFormatException e) {
		e.printStackTrace();
      }
	} catch (IOException e) {
	 	e.printStackTrace();
	} finally {
	  try {
        inp.close();
        is.close();
	  } catch (IOException e) {
	 	e.printStackTrace();
	  }
	}
	return ivr;
  }

  /**
   * True only when both versions parse and the remote one is larger, e.g. remote 5 against local
   * 4. A missing local file throws an IOException here, which also yields false.
   */
  public boolean newerVersionExists() {
    try {
      URL url = new URL(remotePath+versionFile);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      int remote_version = getVersion(conn.getInputStream());
      int local_version = getVersion(new FileInputStream(getLocalPath(versionFile)));
      if (remote_version != -1 && local_version != -1)
        if (remote_version > local_version)
          return true;
	} catch (IOException e) {
	  e.printStackTrace();
	}
	return false;
  }
  
  /**
   * Returns false when the file could not be fetched whole; the partial file is then deleted.
   */
  public boolean download(String file, Handler myHandle) {
	// Per-file counter: it restarts for each file, while bytesTotal is replaced by that file's
	// length.
	bytesDone = 0;
	File out = new File(getLocalPath(file));
	try {
	  URL url = new URL(remotePath+file);
	  HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	  InputStream is = null;
	  OutputStream os = null;
	  try {
	  // -1 when the server sends no length (chunked transfer): the file then ends with the stream
	  int length = conn.getContentLength();
	  is = conn.getInputStream();
	  os =  new FileOutputStream(out);
	  bytesTotal = length;
	  // length counts down to zero for a known size. The buffer is capped at 10000 bytes, so 25000
	  // bytes are read as 10000, 10000 and 5000. A read of zero bytes simply loops again.
	  while (length != 0) {
	    byte[] b = new byte[length > 0 ? Math.min(length, 10000) : 10000];
	    int size = is.read(b);
	    if (size > 0) {
	      os.write(b, 0, size);
	      length -= size;
	      bytesDone += size;
	      try {
		    myHandle.sendMessage(myHandle.obtainMessage());
		  } catch (Throwable t) {
		  } 
	    } else if (size < 0) {
	      if (bytesTotal > 0)
	        throw new IOException("stream ended before the announced length of " + file);
	      break;
	    }
	  }
	  } finally {
	    if (is != null) is.close();
	    if (os != null) os.close();
	    conn.disconnect();
	  }
	  return true;
	} catch (MalformedURLException e) {
	  e.printStackTrace();
	} catch (IOException e) {
	  e.printStackTrace();
	}
	out.delete();
	return false;
  }

  public int getBytesTotal() {
    return bytesTotal;
  }

  public int getBytesDone() {
    return bytesDone;
  }

  public int getFilesTotal() {
    return fileSet.size();
  }

  public int getFilesDone() {
    return filesDone;
  }
}
