package com.rennolix.route.waypoints;

import android.location.Location;

/**
 * A named point of a route. The distance is either the distance to the track or, once the drive
 * points are computed, the track distance from the first drive point.
 */
public class WayPoint extends Location {

	/**
	 * The id is given at construction and nothing here changes it afterwards.
	 */
	private int id;
	private String name;
	private float distance = 0;
	/**
	 * Lets a caller tell a distance that was really assigned from the default 0 in distance.
	 */
	private boolean distanceSet = false;
	private int trackIndex = 0;
	private boolean visited = false;

	/**
	 * Holds only the id. Name, distance and location fields stay at their defaults until they are
	 * set.
	 */
	public WayPoint(int id) {
		super("");
		this.id = id;
	}

	/**
	 * super(w) copies the Location fields, such as the coordinates, and the lines below copy each
	 * added field. A field added to this class must also be copied here, or copies lose it.
	 */
	public WayPoint(WayPoint w) {
		super(w);
		id = w.id;
		name = w.name;
		distance = w.distance;
		distanceSet = w.distanceSet;
		trackIndex = w.trackIndex;
		visited = w.visited;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public boolean isDistanceSet() {
		return distanceSet;
	}

	public void setDistanceSet(boolean distanceSet) {
		this.distanceSet = distanceSet;
	}

	public int getTrackIndex() {
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex) {
		this.trackIndex = trackIndex;
	}

	public boolean isVisited() {
		return visited;
	}

	public void setVisited(boolean visited) {
		this.visited = visited;
	}
}
