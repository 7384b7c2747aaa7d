/*
 * Holds every waypoint read from the waypoint file plus a cached subset that falls inside a
 * rectangular map view, with all coordinates in GeoPoint microdegrees (E6). readAllWaypoints
 * replaces the full list through OsmWaypointReader and raises and lowers the reading and read
 * flags around the load. cacheVisibleWayPointsAsync refills the subset under the lock, and
 * getVisibleWaypoints and addVisibleOverlaysUI read it under that same lock. setZoomLevel fixes
 * the scale handed to each marker built afterwards, while find and getNearbyWaypoints scan the
 * full list without the lock.
 */
package com.rennolix.osm_maps.waypoints;

import android.content.Context;
import android.graphics.Bitmap;

import com.rennolix.mapoverlay.OsmWaypointMarker;
import com.rennolix.mapoverlay.interfaces.WaypointListener;
import com.rennolix.route.RouteProgress;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class OsmWayPointList
{
	protected ArrayList<OsmWaypoint> osmWaypoints = new ArrayList<OsmWaypoint>();
	private List<OsmWaypoint> visibleOsmWaypoints = new ArrayList<OsmWaypoint>();
	private ReentrantLock lock = new ReentrantLock();
	/**
	 * Set by readAllWaypoints once a load has finished and never cleared; waypointsReading is true
	 * only while that load runs.
	 */
	protected boolean waypointsRead = false;
	protected boolean waypointsReading = false;
	protected float waypointScale = 1.0f;
	/**
	 * Handed to the reader, which sets its maximum to the record count and its value after each
	 * waypoint, so callers can watch loading through getProgress.
	 */
	RouteProgress progress = new RouteProgress(0, 0);

	/**
	 * Both constants are in microdegrees and pad each side of the box built in getNearbyWaypoints.
	 */
	final int LATITUDE_5KM = 50000; // 0.05 degree latitude, about 5km
	final int LONGTUDE_7KM = 100000; // 0.1 degree longitude, about 7km

	public OsmWayPointList()
	{
		osmWaypoints = new ArrayList<OsmWaypoint>();
	}

	public ArrayList<OsmWaypoint> get_wayPoints()
	{
		return osmWaypoints;
	}

	/**
	 * Spans are full widths, so half of each is applied on either side of the center with
	 * inclusive bounds; e.g. center latitude 52,000,000 with lat_span 100,000 accepts 51,950,000
	 * through 52,050,000, and integer division drops the odd unit of an odd span.
	 */
	private boolean inRectangle(int lat_span, int lon_span, GeoPoint center, GeoPoint v)
	{
		/* check if vertex v is within rectangle center.x +- span */
		int center_lat = center.getLatitudeE6();
		int center_lon = center.getLongitudeE6();

		return (v.getLatitudeE6() >= center_lat - lat_span / 2)
				&& ((v.getLatitudeE6() <= (lat_span / 2 + center_lat)) && (v.getLongitudeE6() >= (center_lon - lon_span / 2) && (v.getLongitudeE6() <= (lon_span / 2 + center_lon))));
	}

	/**
	 * Builds a new marker for each cached visible waypoint and appends it; the lock keeps
	 * cacheVisibleWayPointsAsync from clearing the list mid-iteration.
	 */
	public void addVisibleOverlaysUI(List<Overlay> mapOverlays, Bitmap bmp, WaypointListener listener, boolean editMode)
	{
		this.lock.lock();
		for (OsmWaypoint wp : this.visibleOsmWaypoints)
		{
			OsmWaypointMarker overlayitem = new OsmWaypointMarker(listener, bmp, wp, waypointScale, editMode);
			mapOverlays.add(overlayitem);
		}
		this.lock.unlock();
	}

	public void readAllWaypoints(Context context)
	{

		this.waypointsReading = true;
		OsmWaypointReader waypointReader = new OsmWaypointReader(context);
		// A new list is assigned rather than the old one refilled, so a list obtained earlier from
		// get_wayPoints keeps its previous contents.
		this.osmWaypoints = waypointReader.readAll(progress);
		waypointReader.close();
		this.waypointsRead = true;
		this.waypointsReading = false;
	}

	public boolean isWaypointsRead()
	{
		return this.waypointsRead;
	}

	public boolean isWaypointsReading()
	{
		return this.waypointsReading;
	}

	public void cacheVisibleWayPointsAsync(int lat_span, int lon_span, GeoPoint center)
	{
		this.lock.lock();
		// Clearing and refilling happen under one lock hold, so readers never see a half-built
		// subset.
		this.visibleOsmWaypoints.clear();
		for (OsmWaypoint wp : this.osmWaypoints)
		{
			if (inRectangle(lat_span, lon_span, center, wp.getLocation()))
			{
				this.visibleOsmWaypoints.add(wp);
			}
		}
		
		this.lock.unlock();
	}

	public void setZoomLevel(int zoom)
	{
		// scale between 0.1 and 1.0 depending on the zoom level
		this.waypointScale = 0.2f * (zoom - 11);
		this.waypointScale = (float) Math.min(this.waypointScale, 1.0);
		this.waypointScale = (float) Math.max(this.waypointScale, 0.1);
	}

	public List<OsmWaypoint> getVisibleWaypoints()
	{
		// The copy lets callers iterate after the lock is released.
		List<OsmWaypoint> retval = new ArrayList<OsmWaypoint>();

		this.lock.lock();
		retval.addAll(this.visibleOsmWaypoints);
		this.lock.unlock();
		return retval;
	}

	/**
	 * Linear scan that returns the first waypoint with a matching id, or null when none matches.
	 */
	public OsmWaypoint find(int wapointId)
	{
		for (OsmWaypoint w : this.osmWaypoints)
		{
			if (w.getId() == wapointId)
				return w;
		}
		return null;
	}

	/**
	 * Builds the bounding box of the two waypoints' locations, widens it by 0.05 degree latitude
	 * and 0.1 degree longitude on every side, and collects every waypoint inside; e.g. latitudes
	 * 52,000,000 and 52,200,000 give the range 51,950,000 to 52,250,000.
	 */
	public List<OsmWaypoint> getNearbyWaypoints(int wapointId, OsmWaypoint to)
	{
		List<OsmWaypoint> retval = new ArrayList<OsmWaypoint>();

		OsmWaypoint from = find(wapointId);
		GeoPoint p1 = from.getLocation();
		GeoPoint p2 = to.getLocation();
		int latMin;
		int latMax;
		int lonMin;
		int lonMax;
		if (p1.getLatitudeE6() < p2.getLatitudeE6())
		{
			latMin = p1.getLatitudeE6();
			latMax = p2.getLatitudeE6();
		}
		else
		{
			latMin = p2.getLatitudeE6();
			latMax = p1.getLatitudeE6();
		}
		if (p1.getLongitudeE6() < p2.getLongitudeE6())
		{
			lonMin = p1.getLongitudeE6();
			lonMax = p2.getLongitudeE6();
		}
		else
		{
			lonMin = p2.getLongitudeE6();
			lonMax = p1.getLongitudeE6();
		}
		latMin -= LATITUDE_5KM;
		latMax += LATITUDE_5KM;
		lonMin -= LONGTUDE_7KM;
		lonMax += LONGTUDE_7KM;
		for (OsmWaypoint w : this.osmWaypoints)
		{
			GeoPoint p = w.getLocation();
			int lat = p.getLatitudeE6();
			int lon = p.getLongitudeE6();
			// Unlike inRectangle, the upper bounds here are exclusive.
			if (lat >= latMin && lat < latMax && lon >= lonMin && lon < lonMax)
			{
				retval.add(w);
			}
		}
		return retval;
	}
	public RouteProgress getProgress()
	{
		return this.progress;
	}
}
