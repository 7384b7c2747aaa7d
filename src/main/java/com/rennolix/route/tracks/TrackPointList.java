/*
 * Holds a track as an ordered list of points with a running total length. add drops any point at
 * the same microdegree position as the previous one and updates the length, and deleteFrom
 * truncates the list and recomputes it. FindClosestTrackIndex walks segments forward from a start
 * index using one shared OfftrackDistanceCalc, within a distance limit. Other methods derive map
 * bounds, a drawing overlay and GPX output from the same list.
 */
package com.rennolix.route.tracks;

import android.location.Location;

import com.rennolix.gpx.writer.GpxWriter;
import com.rennolix.mapoverlay.NavigationTrackOverlay;
import com.rennolix.route.Route;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;

public class TrackPointList {

	/**
	 * Reused by FindClosestTrackIndex and getOfftrackDistance; each call overwrites its fields,
	 * and getOfftrackDistance returns this same instance.
	 */
	private OfftrackDistanceCalc offtrack = new OfftrackDistanceCalc();
	private ArrayList<TrackPoint> _trackPoints = null;		
	/**
	 * Sum of distances between consecutive kept points; set to 0 by the first add and recomputed
	 * by deleteFrom.
	 */
	private float totalLength = 0;

	public class TrackpointBoundaries
	{
		public int latE6min = 0;
		public int lonE6min = 0;
		public int latE6max = 0;
		public int lonE6max = 0;
		/**
		 * The min and max fields stay 0 until this becomes true, which happens only when the list
		 * has at least one point.
		 */
		public boolean coordSet = false;
	}

	public class OffTrackDistance {
		private int index;
		private float distance;

		public void setIndex(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

		public void setDistance(float distance) {
			this.distance = distance;
		}

		public float getDistance() {
			return distance;
		}

	}

	/*
	 * Constructor
	 */
	public TrackPointList()
	{
		_trackPoints = new ArrayList<TrackPoint>();
	}


	/*
	 * Return total length of track
	 */
	public float getTrackLength()
	{
		return totalLength;
	}
	
	public float getDistance(Location location, int ix)
	{
		return location.distanceTo(_trackPoints.get(ix));
	}

	/*
	 * Return all track points
	 */
	public ArrayList<TrackPoint> get_trackPoints() {
		return _trackPoints;
	}

	/*
	 * Calculate total point to point distance from start to stop index
	 */
	public float calculateSumTrackDistance(int startIndex, int stopIndex) {
		float distanceBetweenPoints = 0;
		// Adds the segment from i to i+1 for each i from startIndex to stopIndex-1, so start 2 and
		// stop 5 sums 2-3, 3-4 and 4-5; it returns 0 when stopIndex is not above startIndex.
		for (int i = startIndex; i < stopIndex; i++) {
			TrackPoint p1 = _trackPoints.get(i);
			TrackPoint p2 = _trackPoints.get(i + 1);
			distanceBetweenPoints += p1.distanceTo(p2);
		}
		return distanceBetweenPoints;
	}

	/*
	 * Find closest track point  
	 * 
	 */
	public OffTrackDistance FindClosestTrackIndex(int startIndex, int stopIndex,
												  Location location,
												  float maxLookaheadDistance) 
	{
		float totalDistance = 0;
		OffTrackDistance retval = new OffTrackDistance();
	
		retval.setIndex(startIndex);
		// If no segment is scanned (stopIndex not above startIndex), startIndex is returned with a
		// distance of Float.MAX_VALUE.
		retval.setDistance(Float.MAX_VALUE);
		for (int i = startIndex; i < stopIndex; i++) 
		{
			offtrack.calcOfftrackDistance(_trackPoints, location, i, i+1);
	
			// calculate total distance traversed until now
			totalDistance += offtrack.getDistanceBetweenPoints();
			
			// Strictly less, so on a tie the earlier segment is kept.
			if (offtrack.getOfftrackDistance() < retval.getDistance())
			{
				// we have found a new closest point
				if (offtrack.getDistanceBetweenLocAndP1()<offtrack.getDistanceBetweenLocAndP2())
				{
					retval.setIndex(i);
				}
				else
				{
					retval.setIndex(i+1);
				}
				retval.setDistance(offtrack.getOfftrackDistance());
			} 
			
			// Checked after the segment is evaluated, so the segment that crosses the limit still
			// counts: with a limit of 500 and two 300 m segments, both are scanned before the loop
			// stops.
			if (totalDistance>maxLookaheadDistance)
				break;
		}
		return retval;
	}

	/*
	 * Add the track as a navigation overlay to the map overlays
	 */
	public void addNavigationOverlays(List<Overlay> mapOverlays, Route routelist) {
		List<GeoPoint> nodes = new ArrayList<GeoPoint>(_trackPoints.size());
		for (TrackPoint t1 : _trackPoints) {
			nodes.add(t1.getLocation());
		}
		mapOverlays.add(new NavigationTrackOverlay(nodes, routelist));
	}

	public int size() {
		return _trackPoints.size();
	}
	
	public void add(TrackPoint t)
	{
		GeoPoint p = t.getLocation();
		// A point with the same microdegree position as the last one is dropped and adds no
		// length.
		if (_trackPoints.size()>0)
		{
			TrackPoint last = _trackPoints.get(_trackPoints.size()-1);
    		if (!last.isSameLocation(p)) 
    		{
    			_trackPoints.add(t);
   				totalLength += t.distanceTo(last);
			}
   		} else {
  			_trackPoints.add(t);
   			totalLength = 0;
   		}
	}

	public void add(GeoPoint p)
	{
		TrackPoint t = new TrackPoint(p);
		// Sets the Location coordinates from microdegrees, e.g. 52123456 becomes 52.123456, so
		// that distanceTo works on the new point.
		t.setLatitude(p.getLatitudeE6()/1.0E6);
		t.setLongitude(p.getLongitudeE6()/ 1.0E6);
		add(t);   			
	}
	
	public TrackPoint get(int ix)
	{
		return _trackPoints.get(ix);
	}

	public TrackpointBoundaries getBounds() {
		TrackpointBoundaries bounds = new TrackpointBoundaries();
		for (TrackPoint wp : _trackPoints) {
			// Uses the Location coordinates truncated to microdegrees, not the stored GeoPoint.
			int latE6 = (int)(wp.getLatitude() * 1E6);
			int lonE6 = (int)(wp.getLongitude() * 1E6);
			if (!bounds.coordSet) {
				bounds.coordSet = true;
				bounds.latE6max = latE6;
				bounds.latE6min = latE6;
				bounds.lonE6max = lonE6;
				bounds.lonE6min = lonE6;
			} else {
				bounds.latE6max = Math.max(latE6, bounds.latE6max);
				bounds.latE6min = Math.min(latE6, bounds.latE6min);
				bounds.lonE6max = Math.max(lonE6, bounds.lonE6max);
				bounds.lonE6min = Math.min(lonE6, bounds.lonE6min);
			}
		}
		return bounds;
	}
	
	public OfftrackDistanceCalc getOfftrackDistance(Location location, int ix1, int ix2)
	{
		offtrack.calcOfftrackDistance(_trackPoints, location, ix1, ix2);
		return offtrack;
	}
	
	public void deleteFrom(int trackindex) 
	{
		// Removes the element at trackindex once per trailing point; with 10 points and trackindex
		// 7 it removes 3, leaving indexes 0 to 6, and nothing when trackindex is at or past the
		// end.
		for(int len = _trackPoints.size()-trackindex; len>0; len--)
		{
			_trackPoints.remove(trackindex);
		}
		// For an empty list stopIndex is -1, so the sum and the length are 0.
		totalLength = calculateSumTrackDistance(0, _trackPoints.size()-1);
	}

	public void write(GpxWriter wr) {		
		for (TrackPoint p : _trackPoints)
		{
			wr.writeTrackPoint(p);
		}
	}

	public void add(List<GeoPoint> osmNodes) {
		for (GeoPoint p : osmNodes) {
			add(p);
		}
		
	}

	/**
	 * Adds the nodes from last to first, each through add(GeoPoint), so repeats of the previous
	 * position are dropped.
	 */
	public void addReversed(List<GeoPoint> osmNodes) {
		for (int i = osmNodes.size()-1; i>=0; i--) {
			add(osmNodes.get(i));
		}
	}

	
}
