/*
 * Opens a map file read-only for random access, for the reader subclasses to use. A file that
 * fails to open leaves inputStream null, and the exception is only printed.
 */
package com.rennolix.osm_maps;

import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Base of the map file readers. The file is opened for random access; inputStream stays null when
 * it cannot be opened, and the readers then return nothing.
 */
public class OsmReader {

	protected RandomAccessFile inputStream = null;

	public OsmReader(Context context, String path) {
		try {
			inputStream = new RandomAccessFile(path, "r");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the file never opened, close does nothing, and an IOException on closing is only
	 * printed, so a caller can call it after either outcome.
	 */
	public void close() {
		try {
			if (inputStream != null)
				inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
