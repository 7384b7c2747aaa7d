/*
 * Measures how far a location lies off the straight segment between two track points, keeping the
 * segment length and both point distances as fields for later reads.
 */
package com.rennolix.route.tracks;

import android.location.Location;

import java.util.ArrayList;

public class OfftrackDistanceCalc {
	public float distanceBetweenPoints;
	float distanceBetweenLocAndP1;
	float distanceBetweenLocAndP2;
	float offtrackDistance;

	public float getDistanceBetweenPoints() {
		return distanceBetweenPoints;
	}

	public float getDistanceBetweenLocAndP1() {
		return distanceBetweenLocAndP1;
	}

	public float getDistanceBetweenLocAndP2() {
		return distanceBetweenLocAndP2;
	}

	public float getOfftrackDistance() {
		return offtrackDistance;
	}

	public void calcOfftrackDistance(ArrayList<TrackPoint> _trackPoints,
			Location location, int ix1, int ix2) 
	{
		TrackPoint p1 = _trackPoints.get(ix1);
		TrackPoint p2 = _trackPoints.get(ix2);

		distanceBetweenPoints = p1.distanceTo(p2);
		distanceBetweenLocAndP1 = location.distanceTo(p1);
		distanceBetweenLocAndP2 = location.distanceTo(p2);
		
		// Zero when the location is on the segment and larger the farther away it is: a 100 m
		// segment with distances 60 m and 50 m gives 10.
		offtrackDistance = distanceBetweenLocAndP1 + distanceBetweenLocAndP2 - distanceBetweenPoints;
	}

}
