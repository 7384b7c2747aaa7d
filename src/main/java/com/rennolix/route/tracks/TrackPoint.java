/*
 * A Location that also keeps the same position as an integer microdegree GeoPoint for map drawing
 * and duplicate checks.
 */
package com.rennolix.route.tracks;

import android.location.Location;

import com.google.android.maps.GeoPoint;

public class TrackPoint extends Location {
	
	private GeoPoint location;

	public TrackPoint(GeoPoint location) {
		// Latitude and longitude are not set here; TrackPointList.add(GeoPoint) sets them
		// afterwards.
		super("");
		this.location = location;
	}

	public TrackPoint(double lat, double lon) {
		super("");
		setLatitude(lat);
		setLongitude(lon);
		location = new GeoPoint((int) (lat*1E6), (int) (lon*1E6));
	}

	public GeoPoint getLocation() {
		return location;
	}
	
	public boolean isSameLocation(GeoPoint geoPoint) {
		// compare the stored geo point coordinates
		return location.getLatitudeE6()==geoPoint.getLatitudeE6()
				&& location.getLongitudeE6()==geoPoint.getLongitudeE6();
	}
		
}
