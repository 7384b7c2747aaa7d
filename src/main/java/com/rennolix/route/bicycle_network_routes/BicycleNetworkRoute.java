package com.rennolix.route.bicycle_network_routes;

import android.graphics.Bitmap;
import android.location.Location;

import com.rennolix.gpx.writer.GpxWriter;
import com.rennolix.route.Route;
import com.rennolix.route.interfaces.RouteEventInterface;
import com.rennolix.route.tracks.TrackPoint;
import com.rennolix.route.tracks.TrackPointList;
import com.rennolix.route.waypoints.WayPoint;
import com.rennolix.route.waypoints.WayPointList;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Drive points are the gpx waypoints that lie within 300 m of the track, ordered by where the
 * track first passes them.
 */
public class BicycleNetworkRoute extends Route {

	private final static float WAYPOINT_PROXIMITY_DISTANCE = 300;
	

	/*
	 * Index of the next waypoint in the drive point list
	 */
	private int nextWaypointIndex = 0;
	
	/*
	 * Name of the next waypoint
	 */
	private String nextWpName = HOME;
	
	/*
	 * Minimum distance to waypoint when next waypoint can be processed
	 */
	private float	waypointWarningDistance = WAYPOINT_PROXIMITY_DISTANCE;

	/*
	 * Name of the finish waypoint
	 */
	public static final String FINISH = "#finish#";

	/*
	 * Name of the home waypoint
	 */
	public static final String HOME = "#home#";
	
	private WayPointList gpxWaypointList;	// All waypoints in the gpx file;
	private WayPointList drivepointList;	// Specialized list of the waypoints listed while driving

	public BicycleNetworkRoute(RouteEventInterface routeEventInterface) {
		super(routeEventInterface);
		networkRoute = true;
		this.routeEventInterface = routeEventInterface;
		gpxWaypointList = new WayPointList();
		trackPointList = new TrackPointList();
		drivepointList = new WayPointList();
	}

	public float getWaypointWarningDistance() {
		return waypointWarningDistance;
	}

	public void setWaypointWarningDistance(float waypointWarningDistance) {
		this.waypointWarningDistance = waypointWarningDistance;
	}
		
	public boolean hasWaypoints()
	{
		return drivepointList.size()>0;
	}
	
	public ArrayList<WayPoint> getDrivePoints() {
		return drivepointList.get_wayPoints();
	}
	
	public void start() {
		// set first waypoint name
		if (drivepointList.size()==0) {
			nextWpName = "";
		} else {
			// nextWaypointIndex may already have been set by setFirstWayPoint, so the route can
			// start part way along.
			nextWpName = drivepointList.get(nextWaypointIndex).getName();
		}
		routeEventInterface.waypointChanged();
		setOnTrack();
	}

	private boolean hasNextWaypoint()
	{
		// This is false once the last drive point is current, so the last waypoint stays current
		// after it is visited.
		return nextWaypointIndex < drivepointList.size()-1;
	}
	
	private void nextWaypoint()
	{
		nextWaypointIndex++;
		nextWpName = drivepointList.get(nextWaypointIndex).getName();
		routeEventInterface.waypointChanged();
	}

	
	public void updateWaypoint() {
		// Update waypoints
		for (int index = currentIndex + 1; hasNextWaypoint(); ) {
			WayPoint w = drivepointList.get(nextWaypointIndex); 
			if (w.getTrackIndex() >= index)
				break;
			drivepointList.get(nextWaypointIndex).setVisited(true);
			nextWaypoint();
		}
	}
	
	
	public void calculateDistances()
	{
		// Distances are summed between the drive points' track indexes, so the list must be
		// rebuilt first.
		fillDrivePointList();
		calcWaypointDistances();
	}
	
	public void add(WayPoint wp)
	{
		gpxWaypointList.add(wp);
	}

	/*
	 * Add waypoint markers to the map
	 */
	public void addWaypointOverlays(List<Overlay> mapOverlays,
									Bitmap unvisitedWaypointBmp,
									Bitmap visitedWaypointBmp,
									Bitmap currentWaypointBmp
									)
	{
		drivepointList.addOverlays(mapOverlays,unvisitedWaypointBmp,visitedWaypointBmp,currentWaypointBmp);
	}
	
	/*
	 * Calculate minima and maxima coords of all gpx waypoints
	 */
	public WayPointList.WaypointBoundaries getWaypointBounds()
	{
		return gpxWaypointList.getBounds();
	}

	/*
	 * Add a new node to the drive points.
	 * Some waypoint have the same name. These node are global nodes driving back, so they can be skipped
	 */
	void addDrivePointNode(WayPoint w)
	{
		// Only a repeat of the immediately preceding name is dropped. The same name after a
		// different waypoint is added again.
		boolean sameAsLast = false;
		int size = drivepointList.size();
	    // get last node
	   	if (size>0)
	   	{
	   		WayPoint last = drivepointList.get(size-1);
    		sameAsLast = w.getName().equals(last.getName());
	   	}
		if (!sameAsLast)
			drivepointList.add(new WayPoint(w));
	}

	void updateDrivePointNode(WayPoint w)
	{
		int size = drivepointList.size();
 	    // get last node
	   	if (size>0)
	   	{
	   		WayPoint last = drivepointList.get(size-1);
    		if (w.getName().equals(last.getName()))
    		{
    			// only update drivepoint if we can come closer to the gpxpoint
    			if (w.getDistance()<last.getDistance())
    			{
    				// Only the newest drive point is moved, and only when its name matches.
    				last.setDistance(w.getDistance());
    				last.setTrackIndex(w.getTrackIndex());
    			}
    		}
	   	}

	}
	
	public void fillDrivePointList() {
		// assume waypoint has passed when within 300m of trackpoint 
		int trackIndex = 0;
		ArrayList<WayPoint> inrange = new ArrayList<WayPoint>();
		
		// nextWaypointIndex is not reset when the list is rebuilt.
		drivepointList = new WayPointList();
		for (TrackPoint t : trackPointList.get_trackPoints())
		{
			for(WayPoint w : gpxWaypointList.get_wayPoints())
			{
				// if point not in list, check for proximity
				// if point in list, check for less distance
				float distance = w.distanceTo(t);
				if (inrange.contains(w))
				{
					// While a waypoint is in range, its distance field holds the smallest distance
					// seen so far.
					if (distance < w.getDistance())
					{
						w.setDistance(distance);
						w.setTrackIndex(trackIndex);
						updateDrivePointNode(w);
					} else if (distance > WAYPOINT_PROXIMITY_DISTANCE) 
					{
						inrange.remove(w);
					}
				} else if (distance < WAYPOINT_PROXIMITY_DISTANCE)
				{
					inrange.add(w);
					w.setDistance(distance);
					w.setTrackIndex(trackIndex);
					addDrivePointNode(w);
				}
				
			}
			trackIndex++;
		}
	}

	public void calcWaypointDistances()
	{
		// The distance field is reused to hold track distance from the first drive point, which
		// stays unset. For example, segments of 1200 m and 800 m give 1200 and 2000.
		float totalDistance = 0;
		
		for (WayPoint p : drivepointList.get_wayPoints())
		{
			p.setDistanceSet(false);
		}

		for (int i = 0; i<drivepointList.size()-1; i++) {
			WayPoint start = drivepointList.get(i);
			WayPoint stop = drivepointList.get(i+1);
			
			// This assumes track indexes ascend. If a stop index is not after its start index, the
			// segment sums to 0.
			float dist = trackPointList.calculateSumTrackDistance(start.getTrackIndex(), stop.getTrackIndex());
			
			totalDistance += dist;
			stop.setDistance(totalDistance);
			stop.setDistanceSet(true);
		}
	}
	
	@Override
	public void stop() {
		super.stop();
		nextWpName = FINISH;
	}

	public void routeReloaded() {
		// With -1, updateWaypoint starts comparing from track index 0.
		currentIndex = -1;
	}
	
	public int getNextWaypointIndex() {
		return nextWaypointIndex;
	}

	public String getNextWaypointName()
	{
		return nextWpName;
	}
	/*
	 * Save route as .gpx file
	 */
	public void save(String filePath) {
		GpxWriter wr = new GpxWriter(filePath);
		drivepointList.write(wr);
		super.save(wr);
		wr.close();
	}
	
	public void deleteLastWaypoint()
	{
		// delete all track nodes after previous waypoint
		if (drivepointList.size()>1) {
			// The track is cut after the previous drive point's own track index, so that point
			// stays. With a single drive point, the track is left as it is.
			WayPoint w = drivepointList.get(drivepointList.size()-2);
			int trackindex = w.getTrackIndex();
			trackPointList.deleteFrom(trackindex + 1);
		}
		drivepointList.deleteLast();		
		// the next waypoint may have been the one deleted
		if (nextWaypointIndex >= drivepointList.size())
			nextWaypointIndex = Math.max(0, drivepointList.size()-1);
	}
	
	public String getWayPointString()
	{
		return drivepointList.getWayPointString();
	}
	
	public List<Float> getVisibleTrack()
	{
		return drivepointList.getVisibleTrack();
	}
	
	public WayPointList getWayPointList()
	{
		return drivepointList;
	}
	/******************************************************
	 * 
	 * LocationListener implementation
	 * 
	 ******************************************************/

	private void processWaypoints(Location location)
	{
		// check if we are close to the next waypoint
		if (hasWaypoints()) {
			// nextWaypointIndex must be a valid index here. The index only advances past a
			// waypoint once it is within the warning distance.
			float dist = drivepointList.get(nextWaypointIndex).distanceTo(location);
			if (dist < waypointWarningDistance)
			{
				drivepointList.get(nextWaypointIndex).setVisited(true);
				if (hasNextWaypoint())
					nextWaypoint();
			}
			
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		processWaypoints(location);
		super.onLocationChanged(location);
	}

	public void setFirstWayPoint(long id) {
		// Waypoints before id are marked visited and the rest unvisited. Both track indexes are
		// set one before the chosen waypoint, so the search begins on it. An id of 0 gives -1.
		nextWaypointIndex = (int)id;
		for(int index = 0; index<drivepointList.size(); index++)
		{
			drivepointList.get(index).setVisited(index<id);
		}
		// make sure onLocationChanged finds current waypoint
		int trackindex = 0;
		if (id > 0)
    		trackindex = drivepointList.get(nextWaypointIndex).getTrackIndex();
    	lastOnTrackIndex = trackindex-1;
		currentIndex = trackindex-1;
	}

}
