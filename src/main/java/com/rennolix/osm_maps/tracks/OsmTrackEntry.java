/*
 * A track is an id with its points in file order. addOverlays draws the whole point list as one
 * line overlay at the given scale.
 */
package com.rennolix.osm_maps.tracks;

import com.rennolix.mapoverlay.OsmBicycleTrackOverlay;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;

public class OsmTrackEntry {

	private int id;
	private List<GeoPoint> osmNodes;
	
	public OsmTrackEntry(int id, int nodecount){
		this.id = id;
		// The node count only sizes the list up front; the list starts empty until add is called.
		osmNodes = new ArrayList<GeoPoint>(nodecount);
	}
	
	public void add(GeoPoint p){		
		osmNodes.add(p);
	}
	
	public int getId(){
		return id;
	}
	
	public void addOverlays(List<Overlay> mapOverlays, int lineScale){
		
		mapOverlays.add(new OsmBicycleTrackOverlay(osmNodes, lineScale));	
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<GeoPoint> getNodes(){
		
		return osmNodes;
	}
};
