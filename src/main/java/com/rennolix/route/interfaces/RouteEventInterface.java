/*
 * Callbacks through which a route reports on-track and off-track positions, loading, arrival,
 * waypoint changes and a found connecting route.
 */
package com.rennolix.route.interfaces;

import android.location.Location;

public interface RouteEventInterface {
	public void ontrack(Location ep);
	public void offtrack(Location ep);
	public void routeLoaded();
	public void destinationReached(Location ep);
	public void waypointChanged();
	public void routeToNetworkFound();
}
