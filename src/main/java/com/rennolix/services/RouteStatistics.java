/*
 * Accumulates ride figures from fixes and satellite counts: latest speed, altitude and bearing,
 * distance summed between successive fixes, and elapsed time less pauses. The has flags show
 * whether a value has been reported. A status with no satellite in use clears the speed, altitude
 * and bearing flags until new fixes set them again. start resets the distance and clock, and stop
 * makes getTimeElapsed return 0.
 */
package com.rennolix.services;

import android.location.Location;

public class RouteStatistics {
	private double totalDistance = 0d;
	private float bearing = 0f;
	private double currentSpeed = 0d;
	private double currentAltitude = 0d;
	private boolean gpsLocked = false;
	private boolean hasSpeed = false;
	private boolean hasTotalTime = false;
	private boolean hasTotalDistance = false;
	private boolean hasAltitude = false;
	private boolean hasBearing = false;
	private int gpsCount = 0;
	private int gpsCountLocked = 0;
	private long startPausedTime = 0l;
	private long startTime = 0l;
	private long startRouteTime = 0l;
	private boolean hasLocation = false;
	private Location currentLocation = null;
	private boolean paused = false;
	private boolean running = false;
	
	public RouteStatistics() {
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	public boolean hasBearing() {
		// A bearing is reported only while a ride is running.
		return hasBearing && running;
	}

	public float getBearing() {
		return bearing;
	}

	public boolean hasLocation() {
		return hasLocation;
	}

	public boolean hasTotalTime() {
		return hasTotalTime;
	}

	public boolean hasTotalDistance() {
		return hasTotalDistance;
	}

	public boolean hasSpeed() {
		return hasSpeed;
	}

	public boolean hasAltitude() {
		return hasAltitude;
	}

	public long getTimeElapsed() {
		long elapsedTime=0l;
		// Example: start at 0, pause at 60000 and resume at 90000, which moves startTime to 30000;
		// at 120000 the elapsed time is 90000. During a pause the value is held at startPausedTime
		// - startTime.
		if (running){
			if (paused) {
				elapsedTime=startPausedTime - startTime;
			} else {
				elapsedTime=System.currentTimeMillis() - startTime;
			}
		}
		return elapsedTime;
	}

	public double getTotalDistance() {
		return totalDistance;
	}

	public double getCurrentSpeed() {
		return currentSpeed;
	}

	public double getCurrentAltitude() {
		return currentAltitude;
	}

	public boolean isLocked() {
		return gpsLocked;
	}

	public int getSatCount() {
		return gpsCount;
	}

	public int getSatCountLocked() {
		return gpsCountLocked;
	}

	public void setSpeed(float speed) {
		currentSpeed = speed;
		hasSpeed = true;
	}

	public void setAltitude(double altitude) {
		currentAltitude = altitude;
		hasAltitude = true;
	}

	public void setBearing(float newBearing) {
		bearing = newBearing;
		hasBearing = true;
	}

	public void setCurrentLocation(Location location) {
		// Distance is added before the location is replaced, using the previous fix as the other
		// end.
		processTotalDistance(location);
		hasLocation = true;	
	}

	public void start() {
		totalDistance = 0;
		startTime=startRouteTime=System.currentTimeMillis();
		hasTotalTime=true;
		paused=false;
		running=true;
	}

	public void stop() {
		running=false;
	}

	private void processTotalDistance(Location location) {
		// The first fix adds no distance. start does not clear currentLocation, so the first leg
		// after a start runs from the last fix taken before it.
		if (currentLocation != null) {
			   float diff = location.distanceTo(currentLocation);
			   totalDistance += diff;
			   hasTotalDistance = true;
		}
		currentLocation = location;	
	}

	public long getStartRouteTime() {
		return startRouteTime;
	}

	public void setGpsCount(int countUsed, int countVisible) {
		gpsCount=countVisible;
		gpsCountLocked=countUsed;
		// Locked means at least one satellite was used in the fix.
		gpsLocked=gpsCountLocked>0;
		if (!gpsLocked){
			hasSpeed=false;
			hasAltitude=false;
			hasBearing=false;
		}
	}

	public void pauseOn() {
		startPausedTime = System.currentTimeMillis();
		paused = true;
	}

	public void pauseOff() {
		// The pause length is added to startTime, so elapsed time leaves out the paused interval.
		startTime+= System.currentTimeMillis() - startPausedTime;
		paused = false;
	}
}
