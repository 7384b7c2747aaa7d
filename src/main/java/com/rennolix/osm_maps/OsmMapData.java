package com.rennolix.osm_maps;

import android.content.Context;
import android.graphics.Bitmap;

import com.rennolix.activities.tab_pages.TabMapActivity;
import com.rennolix.mapoverlay.interfaces.WaypointListener;
import com.rennolix.osm_maps.dijkstra.Dijkstra;
import com.rennolix.osm_maps.interfaces.OsmMapDataListener;
import com.rennolix.osm_maps.paths.OsmPathEntry;
import com.rennolix.osm_maps.paths.OsmPathEntryList;
import com.rennolix.osm_maps.tracks.OsmTrackEntry;
import com.rennolix.osm_maps.tracks.OsmTrackEntryCache;
import com.rennolix.osm_maps.waypoints.OsmWayPointList;
import com.rennolix.osm_maps.waypoints.OsmWaypoint;
import com.rennolix.route.RouteProgress;
import com.rennolix.route.tracks.TrackPointList;
import com.rennolix.route.waypoints.WayPoint;
import com.rennolix.route.waypoints.WayPointList;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the waypoint list, the path list and the track cache read from the map files, and builds a
 * route from them. loadMaps must run first; it fills all three and then tells the listeners. The
 * map screen passes its visible window and zoom level so that the waypoints and tracks for that
 * area are cached and turned into overlays. Taps on waypoints extend a route held in a
 * TrackPointList and a WayPointList: a stored path between the last point and the tapped one is
 * used when it exists, otherwise a Dijkstra search over the nearby paths.
 */
public class OsmMapData {
	private OsmTrackEntryCache osmTrackEntryCache = null;
	private OsmPathEntryList osmPathEntryList = null;
	private OsmWayPointList osmWaypointList = null;
	private boolean trackEditMode = false;
	// loadMaps notifies from its own thread while screens add and remove listeners
	private List<OsmMapDataListener> listeners = new CopyOnWriteArrayList<OsmMapDataListener>();

	public OsmMapData() {
		osmTrackEntryCache = new OsmTrackEntryCache();
		osmPathEntryList = new OsmPathEntryList();
		osmWaypointList = new OsmWayPointList();
	}
	
	/**
	 * Shares the same listener list object and copies edit mode, but starts with empty data, so
	 * loadMaps is needed again.
	 */
	public OsmMapData(OsmMapData map) {
		listeners = map.listeners;
		trackEditMode = map.trackEditMode; 
		osmTrackEntryCache = new OsmTrackEntryCache();
		osmPathEntryList = new OsmPathEntryList();
		osmWaypointList = new OsmWayPointList();
	}
	
	public void addListener(OsmMapDataListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(OsmMapDataListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * The track cache is opened before the lists are read, and listeners are notified only after
	 * both lists have been read.
	 */
	public void loadMaps(Context context) {
		osmTrackEntryCache.open(context);
		osmWaypointList.readAllWaypoints(context);
		osmPathEntryList.readAllPaths(context);
		for (OsmMapDataListener listener : listeners) {
			listener.mapDataLoaded();
		}
	}
	
	public boolean mapDataIsRead() {
		return osmWaypointList.isWaypointsRead() && osmPathEntryList.isPathsRead();
	}
	
	public boolean mapDataIsReading() {
		return osmWaypointList.isWaypointsReading() || osmPathEntryList.isPathsReading();
	}

	public void addVisibleWaypointOverlaysUI(List<Overlay> mapOverlays, 
			Bitmap bmp, WaypointListener listener, int zoomlevel) {
		// Waypoint overlays appear only at zoom levels strictly above the minimum, and they are
		// drawn according to the current edit mode.
		if(zoomlevel>TabMapActivity.MIN_ZOOM_LEVEL_FOR_WAYPOINTS)
			osmWaypointList.addVisibleOverlaysUI(mapOverlays, bmp, listener, trackEditMode);
	}

	public void addVisibleFileTrackOverlaysUI(List<Overlay> mapOverlays, int zoomlevel) {
  	  if (zoomlevel > TabMapActivity.MIN_ZOOM_LEVEL_FOR_TRACKS)
  		osmTrackEntryCache.addAllTrackOverlaysUI(mapOverlays);
	}
	
    /**
     * Tracks are nested inside the waypoint check, so they are cached only when both zoom
     * thresholds are exceeded. The cached tracks come from the paths that touch the waypoints
     * returned by getVisibleWaypoints.
     */
    public void setVisibleWindowAsync(int lat_span, int lon_span, GeoPoint center, int zoomlevel) {
    	if(zoomlevel>TabMapActivity.MIN_ZOOM_LEVEL_FOR_WAYPOINTS) {
    	  osmWaypointList.setZoomLevel(zoomlevel);
    	  osmWaypointList.cacheVisibleWayPointsAsync(lat_span, lon_span, center);
    	  List<OsmWaypoint> visibleWaypoints = osmWaypointList.getVisibleWaypoints();
    	  
    	  if(zoomlevel>TabMapActivity.MIN_ZOOM_LEVEL_FOR_TRACKS) {
        	osmTrackEntryCache.setZoomLevel(zoomlevel);
    	    List<OsmPathEntry> pathsInRange = osmPathEntryList.getPaths(visibleWaypoints);
  			
    		osmTrackEntryCache.setCacheContentAsync(pathsInRange);
    	  }
    	}
    }
    
	/**
	 * The distance is cumulative: if the last point is at 1200 and the path is 350 long, the new
	 * point gets 1550. The track index points at the last track node, so the track must be
	 * appended before this call. drivepointList must not be empty.
	 */
	private void addNextWayPoint(WayPoint wp, int tracklength, 
				TrackPointList trackPointList, WayPointList drivepointList) {
		wp.setDistance(drivepointList.getLast().getDistance()+tracklength);
		wp.setDistanceSet(true);
		wp.setTrackIndex(trackPointList.size()-1);
		drivepointList.add(wp);
	}
	
	/**
	 * Tries a stored path from fromId to the target first and appends its nodes in order. Only
	 * when no such path exists does it look for the opposite path and append its nodes reversed.
	 * If a path is found but its track is not in the cache, the result is false without trying the
	 * reverse direction.
	 */
	private boolean addPath(int fromId, OsmWaypoint wpto, TrackPointList trackPointList, WayPointList drivepointList) {
	  // find path. 
	  OsmPathEntry p = this.osmPathEntryList.findPath(fromId, wpto.getId());
	  if(p != null) {
		OsmTrackEntry t= this.osmTrackEntryCache.findTrack(p.getTrack());
		if(t != null) {
		  trackPointList.add(t.getNodes());
		  addNextWayPoint(wpto.getWaypoint(), p.getLength(), trackPointList, drivepointList);
		  return true;
		}
	  } else {
		p = this.osmPathEntryList.findPath(wpto.getId(), fromId);
		if(p != null) {
		  OsmTrackEntry t= this.osmTrackEntryCache.findTrack(p.getTrack());
		  if(t != null) {
	        trackPointList.addReversed(t.getNodes());
			addNextWayPoint(wpto.getWaypoint(), p.getLength(), trackPointList, drivepointList);
	        return true;
		  }
		}
	  }
	  return false;
	}
	  
	/**
	 * The search graph is limited to paths between the waypoints near the start and the target,
	 * which keeps it small.
	 */
	private boolean doDijkstra(int fromId, OsmWaypoint wpto,  TrackPointList trackPointList, WayPointList drivepointList) {
	  List<OsmWaypoint> visibleWaypoints = osmWaypointList.getNearbyWaypoints(fromId, wpto);
	  List<OsmPathEntry> pathsInRange = osmPathEntryList.getPaths(visibleWaypoints);

	  Dijkstra dijkstra = new Dijkstra();
	  dijkstra.setPathList(pathsInRange);
	  dijkstra.setStart(fromId);
	  dijkstra.findPath();
		
	  List<Integer> wpids = dijkstra.getPath(wpto);
	  boolean trackAdded = false;
	  // Ids are consumed from the end of the returned list. Ids equal to the current start are
	  // skipped, and each step continues from the waypoint just reached.
	  while (wpids.size() > 0) {
	    Integer id = wpids.get(wpids.size()-1);
	    wpids.remove(wpids.size()-1);
	    OsmWaypoint wpfound = osmWaypointList.find(id);
	    if (wpfound != null) {
	 	  if (fromId != wpfound.getId()) {
	 		// a step without its path or track ends the route there, as no path found
	 		trackAdded = addPath(fromId, wpfound, trackPointList, drivepointList);
	 		if (!trackAdded)
	 		  break;
	 		fromId=wpfound.getId();
		  }
		}
	  }
	  // False when no step was added or the last attempted step failed; steps added before a
	  // failure stay in both lists.
	  return trackAdded;
	}

	public boolean isTrackEditMode() {
		return trackEditMode;
	}

	/**
	 * Listeners are told of every change, even when the value is the same as before.
	 */
	public void setTrackEditMode(boolean trackEditMode) {
		this.trackEditMode = trackEditMode;
		for (OsmMapDataListener listener : listeners) {
			listener.trackEditModeChanged(trackEditMode);
		}
	}
	
	public void close() {
		osmTrackEntryCache.close();
	}
	
	/**
	 * Waypoint reading fills the first half of the bar and path reading the second half. For
	 * example, with no paths yet and waypoints at 600 of 1000, the result is 300 of 1000. With
	 * paths at 400 of 800, it is 600 of 800. When neither has started, it returns 0 of 1, so the
	 * maximum is never zero.
	 */
	public RouteProgress getMapLoadProgress() {
		RouteProgress waypointProgress = osmWaypointList.getProgress();
		RouteProgress pathProgress = osmPathEntryList.getProgress();
		int max, value;
		if(pathProgress.getMax()==0) {
			if(waypointProgress.getMax()==0) {
				max = 1;
				value = 0;
			} else {
				max = waypointProgress.getMax();
				value = waypointProgress.getValue()/2;
			}
		} else {
			max = pathProgress.getMax();
			value = (pathProgress.getMax()/2) + pathProgress.getValue()/2;
		}
		return new RouteProgress(max, value);
	}

  /**
   * The first tap only starts the route with that waypoint and returns true. Later taps connect
   * from the last route point, directly or through the Dijkstra search.
   */
  public boolean onTap(OsmWaypoint wp, TrackPointList trackPointList, WayPointList drivepointList) {
 	boolean retval = true;
    if (drivepointList.size() == 0) {
      drivepointList.add(wp.getWaypoint());
	} else {
	  int lastId = drivepointList.getLast().getId();
	  if(!addPath(lastId, wp, trackPointList, drivepointList))
		retval = doDijkstra(lastId, wp, trackPointList, drivepointList);
	}
    return retval;
  }
}
