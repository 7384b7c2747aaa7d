/*
 * Keeps an ordered list of waypoints and derives views of it: map markers, a bounding box in
 * microdegrees, GPX output, a name key and relative progress values. Marker size comes from
 * waypointScale, which setZoomLevel recomputes, so setZoomLevel has to run before addOverlays for
 * a new zoom to show in the markers. get_wayPoints hands out the live list, so changes made
 * through it are seen by every other method here.
 */
package com.rennolix.route.waypoints;

import android.graphics.Bitmap;
import android.location.Location;

import com.rennolix.gpx.writer.GpxWriter;
import com.rennolix.mapoverlay.WaypointMarker;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;

public class WayPointList {

	private ArrayList<WayPoint> _wayPoints = null;
	/**
	 * Scale given to every marker that addOverlays creates; it stays 1.0 until setZoomLevel is
	 * called.
	 */
	protected float waypointScale = 1.0f;

	public WayPointList() {
		_wayPoints = new ArrayList<WayPoint>();
	}

	/**
	 * WayPoint is passed to Location.bearingTo, so it is a Location; idx must lie in 0..size()-1.
	 */
	public float getBearing(Location from, int idx) {
		return from.bearingTo(_wayPoints.get(idx));
	}

	public ArrayList<WayPoint> get_wayPoints() {
		return _wayPoints;
	}
	
	public void dump()
	{
		
	}

	public void addOverlays(List<Overlay> mapOverlays, 
            Bitmap bmp_norm,Bitmap bmp_start, Bitmap bmp_stop) 
	{
		// Position decides the bitmap: index 0 gets the start bitmap, the last index the stop
		// bitmap, the rest the normal one. With a single waypoint the first branch wins, so it
		// gets only the start bitmap.
		int ix = 0;
		
		Bitmap bmp;
		for (WayPoint wp : _wayPoints) {
			if (ix==0){
				bmp=bmp_start;
			}
			else if (ix==_wayPoints.size() -1){
				bmp=bmp_stop;
			}
			else{
				bmp=bmp_norm;
			}
	
			WaypointMarker overlayitem =  new WaypointMarker(bmp,wp,waypointScale);
			mapOverlays.add(overlayitem);
			ix++;
		}	
	}

	public int size() {
		return _wayPoints.size();
	}

	public void clear() {
		_wayPoints.clear();
	}

	public void add(WayPoint w) {
		_wayPoints.add(w);
	}

	public WayPoint get(int ix) {
		return _wayPoints.get(ix);
	}

	/**
	 * Bounds in degrees times one million; coordSet stays false for an empty list, and then all
	 * four values remain zero.
	 */
	public class WaypointBoundaries{
		public int latE6min=0;
		public int lonE6min=0;
		public int latE6max=0;
		public int lonE6max=0;
		public boolean coordSet=false;
	}
	
	public WaypointBoundaries getBounds() {
		WaypointBoundaries bounds=new WaypointBoundaries();
		for (WayPoint wp : _wayPoints) {
			// The cast truncates toward zero, e.g. latitude 52.3456789 gives 52345678.9, stored as
			// 52345678.
			int latE6 = (int) (wp.getLatitude() * 1E6);
			int lonE6 = (int) (wp.getLongitude() * 1E6);

			if (!bounds.coordSet) {
				bounds.coordSet=true;
				bounds.latE6max=latE6;
				bounds.latE6min=latE6;
				bounds.lonE6max=lonE6;
				bounds.lonE6min=lonE6;
			} else {
				bounds.latE6max = Math.max(latE6, bounds.latE6max);
				bounds.latE6min = Math.min(latE6, bounds.latE6min);
				bounds.lonE6max = Math.max(lonE6, bounds.lonE6max);
				bounds.lonE6min = Math.min(lonE6, bounds.lonE6min);
			}
		}
		return bounds;
	}

	/**
	 * Throws IndexOutOfBoundsException on an empty list; unlike deleteLast, no size check is made
	 * here.
	 */
	public WayPoint getLast() {
		return _wayPoints.get(_wayPoints.size()-1);
	}

	public void deleteLast() {
		if (_wayPoints.size()>0)
			_wayPoints.remove(_wayPoints.size()-1);
	}

	public void setZoomLevel(int zoom) {
		
		// Worked values: zoom 12 gives 0.4 and zoom 13 gives 0.8. Zoom 14 gives 1.2, clamped to
		// 1.0, and zoom 11 or lower gives 0 or less, clamped to 0.1.
		waypointScale= 0.4f * (zoom-11);
		waypointScale=(float) Math.min (waypointScale, 1.0);
		waypointScale=(float) Math.max (waypointScale, 0.1);
	}

	public void write(GpxWriter wr) {
		
		for (WayPoint w : _wayPoints) {
			wr.writeWayPoint(w);
		}
		
	}

	public String getWayPointString() {
		// Each name gets a "_" prefix, so names A and B give "_A_B", and an empty list gives "".
		String retval="";
		for (WayPoint w : _wayPoints) {
			retval+="_"+w.getName();
		}
		return retval;
	}

	public List<Float> getVisibleTrack() {
		List<Float>nodes=new ArrayList<Float>();
		if (_wayPoints.size()>0){
			WayPoint last = _wayPoints.get(_wayPoints.size()-1);
			for (WayPoint w : _wayPoints) {
				// Each entry is the waypoint's distance divided by the last waypoint's, so the
				// last entry is 1; distances 0, 500 and 2000 give 0, 0.25 and 1.0.
				Float progress=w.getDistance()/last.getDistance();
				nodes.add(progress);		
			}
			return nodes;
		}
		return nodes;
	}


}
