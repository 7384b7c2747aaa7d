package com.rennolix.osm_maps.paths;

import android.content.Context;

import com.rennolix.debug.DebugLogger;
import com.rennolix.osm_fileset_loader.FileSetLoader;
import com.rennolix.osm_maps.OsmReader;
import com.rennolix.route.RouteProgress;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Paths file layout: one int count, then count records of four ints: start, track, stop, length.
 */
public class OsmPathReader extends OsmReader {

	public OsmPathReader(Context context){
		
		super(context,  FileSetLoader.getPathsFile());
	}
	
	//	readAll
	public ArrayList<OsmPathEntry> readAll(RouteProgress progress){
		
		ArrayList<OsmPathEntry> paths = new ArrayList<OsmPathEntry>();
	
		if (inputStream != null)
		{
			int items = 0; 
			// read the first int from the file, this is the number of path entries in the file
			try {
				int length = inputStream.readInt();
				// Max is set before the sign check, so a negative count is still reported as the
				// maximum.
				progress.setMax(length);
				
				// A negative count means the file is unusable, and an empty list is returned.
				if (length < 0)
				{
					DebugLogger.error("cant read from osmPathEntries file");
					return(paths);
				}
				
				paths = new ArrayList<OsmPathEntry>(length);
				
				// load them, they are in the right order so we can load them into the array here
				while(length > 0)
				{
					// readPathEntry catches its own read errors and returns null; a file cut short
					// ends the list there.
					OsmPathEntry w = readPathEntry();
					if (w == null)
						break;
					paths.add(w);
					length--;
					
					items++;
					progress.setValue(items);
				}
				
			} catch (IOException e) {
				// Only reading the count can fail here, and then the empty list is returned.
				e.printStackTrace();
			}
		}
	
		return paths;
	}
	
	// readPathEntry
	private OsmPathEntry readPathEntry(){
		
		// The four ints are read in file order; a failed read leaves w null.
		OsmPathEntry w = null;
		
		if (inputStream != null)
		{
			try {
				
				int start = inputStream.readInt();
				int track = inputStream.readInt();
				int stop = inputStream.readInt();
				int length = inputStream.readInt();
				w = new OsmPathEntry(start, track, stop, length);
								
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return w;
	}
}
