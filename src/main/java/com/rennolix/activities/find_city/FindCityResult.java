/*
 * A single search result: a place name and its coordinates in degrees, set once in the constructor
 * and only read after that.
 */
package com.rennolix.activities.find_city;

/**
 * One place found by the search, with its coordinates in degrees.
 */
public class FindCityResult {

	/**
	 * Passed to the constructor as given; for the town search this is the text shown in the result
	 * list, such as "Den Haag, Netherlands".
	 */
	private String name;
	private float latitude;
	private float longitude;

	public FindCityResult(String name, float latitude, float longitude) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getName() {
		return name;
	}

	public float getLatitude() {
		return latitude;
	}

	public float getLongitude() {
		return longitude;
	}
}
