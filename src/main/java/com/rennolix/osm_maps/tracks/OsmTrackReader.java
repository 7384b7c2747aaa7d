package com.rennolix.osm_maps.tracks;

import android.content.Context;

import com.rennolix.osm_fileset_loader.FileSetLoader;
import com.rennolix.osm_maps.OsmReader;
import com.google.android.maps.GeoPoint;

/**
 * Tracks file layout, in 4-byte ints: the TOC size at index 0, then one TOC slot per id at index
 * id+1 holding that track's offset in ints past the TOC. Each track holds id, count and count
 * lat/lon pairs. Example: tocsize 100 and filepos 20 put the record at byte (100+1+20)*4 = 484.
 */
public class OsmTrackReader extends OsmReader {

	public OsmTrackReader(Context context){		
		super(context,  FileSetLoader.getTracksFile());
	}
		
	/**
	 * Returns null when the file is not open. Throws on read errors or when the stored id differs.
	 */
	public OsmTrackEntry readTrackEntry(int id) throws Exception{
		
		if (inputStream != null)
		{
		    // skip to 0
		    inputStream.seek(0);
		    
		    // read the TOC size
		    int tocsize = inputStream.readInt();
		    
		    // skip to our position in the TOC based on the ID
		    inputStream.seek((id+1)*4);
		    int filepos = inputStream.readInt();
		    
		    // skip to this location in the file
		    inputStream.seek((tocsize+1+filepos)*4);
		    
		    // read the id to check if it is correct
		    int id_check = inputStream.readInt();
		    // A stored id that differs means the TOC offset or the id is wrong, so no track is
		    // built from it.
		    if (id_check != id) 
				throw new Exception("id mismatch");
		    
		    // read the number of nodes
			int count = inputStream.readInt();
			
			// create the track entry
			OsmTrackEntry entry = new OsmTrackEntry(id, count);
			
			// read the data
			while(count > 0)
			{
				int lat = inputStream.readInt();
				int lon = inputStream.readInt();
				
				// Coordinates are stored as ints and passed straight to GeoPoint, which takes
				// microdegrees.
				entry.add(new GeoPoint(lat, lon));
				
				count--;
			}
			
			return (entry);
		}
		
		return null;
	}
}
