/*
 * Declares the callback a map overlay invokes when a waypoint is tapped.
 */
package com.rennolix.mapoverlay.interfaces;

import com.rennolix.osm_maps.waypoints.OsmWaypoint;

public interface WaypointListener {
	public void onTap(OsmWaypoint wp);
}
