package com.rennolix.services.interfaces;

/**
 * Callbacks from the GPS tracker when the route is created, loaded, renamed, changed or extended.
 */
public interface GpsTrackerRouteListener {
	/**
	 * one of the long links or the node ids have been changed
	 */
	void onRouteChanged();
	/**
	 * when the name has changed
	 */
	void onRouteIdChanged();
	/**
	 * when a new route is created
	 */
	void onRouteCreated();
	/**
	 * when a route was loaded (from the file)
	 */
	void onRouteLoaded();
	/**
	 * When a new route is found by the route finder.
	 * This doesn't mean that route is finished completely, it still could miss some chunks from different depths
	 */
	void onRouteToNetworkFound();
}
