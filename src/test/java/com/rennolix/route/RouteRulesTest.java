/*
 * Tests Route, BicycleNetworkRoute and TrackPointList on a straight track east along 51 N, with
 * fixes placed by vertex and metres north so every distance to the track is known. recorder turns
 * each RouteEventInterface callback into a word in events, so a test can check both a route's
 * state and the order of its events.
 */
package com.rennolix.route;

import android.location.Location;

import com.rennolix.route.bicycle_network_routes.BicycleNetworkRoute;
import com.rennolix.route.interfaces.RouteEventInterface;
import com.rennolix.route.tracks.TrackPoint;
import com.rennolix.route.tracks.TrackPointList;
import com.rennolix.route.waypoints.WayPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of following a track: on/off-track hysteresis, destination, drive points, lengths. */
@RunWith(RobolectricTestRunner.class)
public class RouteRulesTest {

	/** Degrees of longitude for 100 m, and of latitude for 1 m, at 51 N. */
	private static final double LON_100M = 0.0014274;
	/**
	 * At 51 N a degree of longitude is about 70 km, so LON_100M comes to about 100 m; latitude
	 * uses a flat 111250 m per degree.
	 */
	private static final double LAT_1M = 1 / 111250.0;

	/**
	 * A new list for each test, since JUnit makes a fresh instance for every test method.
	 */
	private final List<String> events = new ArrayList<String>();
	private final RouteEventInterface recorder = new RouteEventInterface() {
		public void ontrack(Location ep) { events.add("on"); }
		public void offtrack(Location ep) { events.add("off"); }
		public void routeLoaded() { events.add("loaded"); }
		public void destinationReached(Location ep) { events.add("destination"); }
		public void waypointChanged() { events.add("waypoint"); }
		public void routeToNetworkFound() { events.add("network"); }
	};

	/**
	 * at(2, 170) is 170 m north of track point 2; a negative distance goes south.
	 */
	private static Location at(int vertex, double metresNorth) {
		Location l = new Location("");
		l.setLatitude(51 + metresNorth * LAT_1M);
		l.setLongitude(5 + vertex * LON_100M);
		return l;
	}

	/** A straight track eastwards along 51 N, one point every 100 m. */
	private static void addTrack(Route route, int points) {
		for (int i = 0; i < points; i++)
			route.add(new TrackPoint(51, 5 + i * LON_100M));
	}

	private static WayPoint waypoint(String name, Location where) {
		WayPoint w = new WayPoint(0);
		w.setName(name);
		w.setLatitude(where.getLatitude());
		w.setLongitude(where.getLongitude());
		return w;
	}

	@Test
	public void offTrackNeedsMoreThan300AndOnTrackLessThan250() {
		Route route = new Route(recorder);
		addTrack(route, 10);
		route.onLocationChanged(at(1, 0));
		// The 267 m in the message is the way from point 1 to point 2 through the fix, 197 + 170,
		// less the 100 m between them; the same sum is 324 m at 200 m north, above 300, and 141 m
		// at 100 m north, below 250.
		route.onLocationChanged(at(2, 170));
		assertTrue("267 m detour keeps the on-track state", route.isOnTrack());
		route.onLocationChanged(at(2, 200));
		assertFalse(route.isOnTrack());
		route.onLocationChanged(at(2, 170));
		assertFalse("267 m detour keeps the off-track state", route.isOnTrack());
		route.onLocationChanged(at(2, 100));
		assertTrue(route.isOnTrack());
		// Only changes are reported: the first fix raises no "on", and fixes that keep the state
		// raise nothing.
		assertEquals(List.of("off", "on"), events);
	}

	@Test
	public void destinationIsReachedNearTheLastPointOnly() {
		Route route = new Route(recorder);
		addTrack(route, 10);
		for (int i = 0; i <= 7; i++)
			route.onLocationChanged(at(i, 0));
		// Fixes on points 0 to 7 raise no event, not even when the route is first joined.
		assertTrue(events.isEmpty());
		assertTrue(route.hasNextTrackpoint());
		route.onLocationChanged(at(8, 0));
		route.onLocationChanged(at(9, 0));
		// Destination is the last event once point 9, the final one, is reached, and no track
		// point is left to look for.
		assertEquals("destination", events.get(events.size() - 1));
		assertFalse(route.hasNextTrackpoint());
	}

	@Test
	public void drivePointsAreWaypointsNearTheTrackInTrackOrder() {
		BicycleNetworkRoute route = new BicycleNetworkRoute(recorder);
		// Waypoints go in out of track order and before the track; "far" lies 400 m off it, and
		// "middle" appears twice, 50 m and 30 m from the track.
		route.add(waypoint("end", at(9, 20)));
		route.add(waypoint("far", at(5, 400)));
		route.add(waypoint("start", at(0, 10)));
		route.add(waypoint("middle", at(4, -50)));
		route.add(waypoint("middle", at(5, -30)));
		addTrack(route, 10);
		route.calculateDistances();

		List<WayPoint> drive = route.getDrivePoints();
		// The far waypoint is dropped and the two middles become one, leaving the drive points in
		// track order.
		assertEquals(3, drive.size());
		assertEquals("start", drive.get(0).getName());
		assertEquals("middle", drive.get(1).getName());
		assertEquals("end", drive.get(2).getName());
		assertEquals("the closer of the two middles", 5, drive.get(1).getTrackIndex());
		// The first drive point has no distance; the others carry the track distance from the
		// start, 5 and 9 segments of 100 m.
		assertFalse(drive.get(0).isDistanceSet());
		assertEquals(500, drive.get(1).getDistance(), 5);
		assertEquals(900, drive.get(2).getDistance(), 5);
		assertEquals(900, route.GetTrackLength(), 5);
		// Each name is prefixed with an underscore and joined in drive order.
		assertEquals("_start_middle_end", route.getWayPointString());
	}

	@Test
	public void nextWaypointAdvancesWithinWarningDistanceAndCanBeChosen() {
		BicycleNetworkRoute route = new BicycleNetworkRoute(recorder);
		route.add(waypoint("start", at(0, 0)));
		route.add(waypoint("middle", at(5, 0)));
		route.add(waypoint("end", at(9, 0)));
		addTrack(route, 10);
		route.calculateDistances();
		// The warning distance is in metres, so a drive point counts as reached within 100 m.
		route.setWaypointWarningDistance(100);
		route.start();
		assertEquals("start", route.getNextWaypointName());
		route.onLocationChanged(at(0, 0));
		assertEquals("middle", route.getNextWaypointName());
		route.onLocationChanged(at(3, 0));
		assertEquals("middle", route.getNextWaypointName());
		// Five metres north of point 4 is about 100.1 m from middle, just beyond 100, so middle
		// stays next.
		route.onLocationChanged(at(4, 5));
		assertEquals("middle", route.getNextWaypointName());
		route.onLocationChanged(at(5, 0));
		assertEquals("end", route.getNextWaypointName());
		assertTrue(route.getDrivePoints().get(1).isVisited());

		// Choosing waypoint 1 marks the ones before it visited, clears the chosen one, and
		// restarts the track point search at middle's track index 5.
		route.setFirstWayPoint(1);
		assertEquals(1, route.getNextWaypointIndex());
		assertTrue(route.getDrivePoints().get(0).isVisited());
		assertFalse(route.getDrivePoints().get(1).isVisited());
		assertEquals("the search starts on the chosen waypoint", 5, route.getNextTrackpointIndex());
	}

	@Test
	public void trackLengthFollowsAddsAndDeletes() {
		TrackPointList list = new TrackPointList();
		list.add(new TrackPoint(51, 5));
		list.add(new TrackPoint(51, 5));
		list.add(new TrackPoint(51, 5 + LON_100M));
		// The second identical point is dropped.
		assertEquals("a repeated point is dropped", 2, list.size());
		List<com.google.android.maps.GeoPoint> more = new ArrayList<>();
		// GeoPoints are in microdegrees; these lie 300 m and 200 m east, and addReversed appends
		// them as 200 then 300, giving a list at 0, 100, 200 and 300 m.
		more.add(new com.google.android.maps.GeoPoint(51000000, 5000000 + (int) (3 * LON_100M * 1E6)));
		more.add(new com.google.android.maps.GeoPoint(51000000, 5000000 + (int) (2 * LON_100M * 1E6)));
		list.addReversed(more);
		assertEquals(4, list.size());
		assertEquals(300, list.getTrackLength(), 1);
		// From index 1 to 3 the segments add up to 200 m.
		assertEquals(200, list.calculateSumTrackDistance(1, 3), 1);
		// A fix 30 m north of point 2 maps to index 2 within the searched range 0 to 3.
		assertEquals(2, list.FindClosestTrackIndex(0, 3, at(2, 30), 10000).getIndex());

		// deleteFrom(2) keeps the points before index 2; an index past the end changes nothing,
		// and 0 empties the list, leaving a length of 0.
		list.deleteFrom(2);
		assertEquals(2, list.size());
		assertEquals(100, list.getTrackLength(), 1);
		list.deleteFrom(5);
		assertEquals(2, list.size());
		list.deleteFrom(0);
		assertEquals(0, list.getTrackLength(), 0);
	}
}
