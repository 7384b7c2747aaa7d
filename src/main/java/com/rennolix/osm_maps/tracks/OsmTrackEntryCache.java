package com.rennolix.osm_maps.tracks;

import android.content.Context;

import com.rennolix.osm_maps.paths.OsmPathEntry;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Cache of tracks read from the tracks file. lock guards osmTrackEntries, since loading and
 * drawing take the lock separately.
 */
public class OsmTrackEntryCache {
	
	protected ArrayList<OsmTrackEntry> osmTrackEntries = new ArrayList<OsmTrackEntry>();
		
	private OsmTrackReader osmTrackReader;
	
	private ReentrantLock lock = new ReentrantLock();
	
	// above this nr of tracks in the cache, the tracks that are no longer in range are thrown out
	private static final int MAX_TRACKS_IN_CACHE = 5;
	
	private int lineScale;
	 
	public OsmTrackEntryCache(){
		osmTrackEntries = new ArrayList<OsmTrackEntry>();
    }
	

	public void open(Context context){
		
		osmTrackReader = new OsmTrackReader(context);
	}
	
	public void addAllTrackOverlaysUI(List<Overlay> mapOverlays){
		
		lock.lock();
		for (OsmTrackEntry t : osmTrackEntries)
		{
			t.addOverlays(mapOverlays, lineScale);
		}
		lock.unlock();
	}
		
	/**
	 * Removes from the caller's pathsInRange each path whose track is already cached, so only new
	 * tracks are read from file.
	 */
	public void setCacheContentAsync(final List<OsmPathEntry> pathsInRange){
	
		/*
		 * create a list with the tracks that are no longer visible
		 */
		List<OsmTrackEntry> toRemove = new ArrayList<OsmTrackEntry>();
		
		lock.lock();
		for(OsmTrackEntry t : osmTrackEntries){
			
			boolean found = false;
			
			int index = 0; 
			for(OsmPathEntry p : pathsInRange){
				
				if (t.getId()==p.getTrack())
				{
					found = true;
					break;
				}
				
				index++;
			}
				
			// index is the position of the match, so remove(int) drops that entry by position.
			if (found){
				// remove this entry from the paths in range as we already have its track in the cache
				pathsInRange.remove(index);
			}
			else{
				toRemove.add(t);
			}
			
		}
		lock.unlock();
		
		/*
		 * remove those tracks
		 */	
		if (osmTrackEntries.size() > MAX_TRACKS_IN_CACHE)
		{
			// Out-of-range tracks are dropped only once the cache holds more than
			// MAX_TRACKS_IN_CACHE, so below that they stay.
			lock.lock();
			for (OsmTrackEntry t : toRemove)
			{
				osmTrackEntries.remove(t);			
			}
			lock.unlock();
		}
				
		/*
		 * add the tracks that are new to the cache		
		 */
		for(OsmPathEntry p : pathsInRange){
			try {
				
				// wait 10 millis before loading the next track, giving other threads time for rendering
				Thread.sleep(10);
				
				OsmTrackEntry t = osmTrackReader.readTrackEntry(p.getTrack());
				if (t != null)
				{
					lock.lock();
					osmTrackEntries.add(t);
					lock.unlock();
				}
					
			} catch (Exception e) {
				// A failure on one track is printed and the loop moves on to the next.
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * Returns the cached track, or reads it from file and caches it. Returns null if the file is
	 * not open or the read fails.
	 */
	public OsmTrackEntry findTrack(int id){
		
		lock.lock();
		for(OsmTrackEntry nt : osmTrackEntries){
			
			if (nt.getId() == id)
			{
				lock.unlock();
				
				return nt;
			}
		}
		lock.unlock();
		
		// have to load it from file
		try {
			OsmTrackEntry nt = osmTrackReader.readTrackEntry(id);
			if (nt != null)
			{
				lock.lock();
				osmTrackEntries.add(nt);
				lock.unlock();
				
				return nt;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return null;
	}
	
	public void setZoomLevel(int zoom){
				
		// Example: zoom 11 gives 0 and is clamped to 1, zoom 14 gives 6, and zoom 16 and above
		// give 10.
		lineScale = (zoom - 11)*2;
		lineScale = Math.min(lineScale, 10);
		lineScale = Math.max(lineScale, 1);
	}
	 
	public void close(){
		
		
		// The reader exists only after open has been called.
		if (osmTrackReader != null)
			osmTrackReader.close();	
	}
};
