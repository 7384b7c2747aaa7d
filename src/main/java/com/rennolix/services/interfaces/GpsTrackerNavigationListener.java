package com.rennolix.services.interfaces;

/**
 * Callbacks from the GPS tracker while navigating. offTrack and onTrack report leaving and
 * rejoining the calculated path.
 */
public interface GpsTrackerNavigationListener {
	/**
	 * location updated, used in navigation mode
	 */
	void onLocationUpdated(); 
	/**
	 * gps status changed (the service started or stopped listening for the gps -> icon need to be updated)
	 */
	void onGpsStatusChanged();
	/**
	 * when a new way point is reached (so a new vector is displayed in the toolbar)
	 */
	void onWaypointChanged();
	/**
	 * when the user goes off the calculated path
	 */
	void offTrack();
	/**
	 * when the user returns on the calculated path
	 */
	void onTrack();
	/**
	 * when the user starts or stops navigation
	 */
	void onNavigationStatusChanged();
}
