/*
 * A fixed record of one path between two waypoint ids. Its track id names the geometry to load,
 * and its length is the edge weight.
 */
package com.rennolix.osm_maps.paths;

public class OsmPathEntry {

	private int start;
	private int track;
	private int stop;
	private int length;
	
	public OsmPathEntry(int start, int track, int stop, int length){
		this.start = start;
		this.track = track;
		this.stop = stop;
		this.length = length;	
	}
	
	public int getStart() {
		return start;
	}
	public int getTrack() {
		return track;
	}
	public int getStop() {
		return stop;
	}
	public int getLength() {
		return length;
	}
}
