/*
 * Pairs an id and name with a microdegree GeoPoint, and getWaypoint converts it into a route
 * WayPoint expressed in decimal degrees.
 */
package com.rennolix.osm_maps.waypoints;

import com.rennolix.route.waypoints.WayPoint;
import com.google.android.maps.GeoPoint;

public class OsmWaypoint	
{
	private GeoPoint location;
	private String name;
	private int id;

	public OsmWaypoint(int id, String name, GeoPoint location)
	{
		this.id = id;
		this.name = name;
		this.location = location;
	}

	public GeoPoint getLocation()
	{
		return location;
	}

	public String getName()
	{
		return name;
	}

	public int getId()
	{
		return id;
	}

	public WayPoint getWaypoint()
	{
		WayPoint wp = new WayPoint(id);
		// Dividing by 1e6 turns microdegrees into degrees, e.g. 52,370,216 becomes 52.370216.
		wp.setLatitude(location.getLatitudeE6() / 1e6);
		wp.setLongitude(location.getLongitudeE6() / 1e6);
		wp.setName(name);
		return wp;
	}
}
