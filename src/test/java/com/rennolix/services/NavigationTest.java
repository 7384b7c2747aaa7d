/*
 * Tests navigation end to end: each test starts with the map set on disk and the tour GPX loaded
 * into the service, then presses the navigate button and feeds GPS fixes through host.fix. Results
 * are read from the service's bicycle track, the text spoken by the last TextToSpeech instance,
 * the beeps AppHost records, the notification manager, the tab screens and the route log in
 * RouteDatabase. clickStart comes before any fix, as it waits for the service to run and the
 * button to read "Stop". Some view state is read from private fields by name through
 * ReflectionHelpers.
 */
package com.rennolix.services;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.rennolix.R;
import com.rennolix.activities.tab_pages.TabDashboardActivity;
import com.rennolix.activities.tab_pages.TabMapActivity;
import com.rennolix.activities.tab_pages.TabWaypointListActivity;
import com.rennolix.database.RouteDatabase;
import com.rennolix.host.AppHost;
import com.rennolix.mapoverlay.NavigationTrackOverlay;
import com.rennolix.route.tracks.TrackPoint;
import com.rennolix.route.tracks.TrackPointList;
import com.rennolix.subviews.SpeedView;
import com.rennolix.subviews.TrackView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 to 12: navigating a route, the route back to the network, dashboard, waypoints, log. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	private AppHost host;
	private Button start;

	@Before
	public void start() throws Exception {
		// The map set goes on disk before AppHost starts, so the app finds a complete set.
		AppHost.downloadMaps();
		host = new AppHost();
		// The tour is copied into the app's files directory under a name starting with "Route_".
		File tour = AppHost.copyTour(new File(host.activity.getFilesDir(), "Route_tour.gpx"));
		host.service.loadRouteFromGpx(tour.getPath());
		// Lets the work queued by loading the route run before the button is looked up.
		AppHost.idle();
		start = (Button) host.activity.findViewById(R.id.button_navigate);
	}

	@After
	public void close() {
		host.close();
	}

	/**
	 * Every text spoken so far, in order; tests read the whole list or its last entry.
	 */
	private List<String> spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	/** Fixes along the route's track, at each point and half way to the next, from one index to another. */
	private void ride(int from, int to) throws InterruptedException {
		// ride(1, 4) sends seven fixes, points 1 to 4 and the three midpoints between them;
		// ride(0, 0) sends one.
		TrackPointList track = host.service.getBicycleTrack().getTrackPointList();
		for (int i = from; i <= to; i++) {
			host.fix(track.get(i).getLatitude(), track.get(i).getLongitude());
			if (i < to)
				host.fix((track.get(i).getLatitude() + track.get(i + 1).getLatitude()) / 2, (track.get(i).getLongitude() + track.get(i + 1).getLongitude()) / 2);
		}
	}

	private void clickStart() throws InterruptedException {
		start.performClick();
		AppHost.waitFor("navigation", () -> host.service.isRunning() && start.getText().toString().equals("Stop"));
	}

	@Test
	public void navigationFollowsTheRouteToItsEnd() throws Exception {
		assertTrue(start.isEnabled());
		clickStart();
		assertTrue(host.activity.findViewById(R.id.button_pause).isShown());
		NotificationManager notifications = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification is up while navigating.
		assertEquals(1, shadowOf(notifications).size());

		ride(0, 0);
		// After the fix on point 0 the current waypoint is 27; after point 4 it is 34, with the
		// rider still on track.
		assertEquals("27", host.service.getBicycleTrack().getCurrentWpName());
		ride(1, 4);
		assertEquals("34", host.service.getBicycleTrack().getCurrentWpName());
		assertTrue(host.service.getBicycleTrack().isOnTrack());
		ride(5, 8);
		AppHost.waitFor("the end of navigation", () -> start.getText().toString().equals("Start"));
		assertFalse(host.service.isRunning());
		// The ride speaks exactly these five texts, with no "off track" between them, since every
		// fix lies on the track or half way between two of its points.
		assertEquals(List.of("12", "navigation started", "27", "34", "destination reached"), spoken());

		// the log row measures the ride to its last fix, as its GPX log does
		RouteDatabase db = new RouteDatabase(host.activity);
		db.open();
		// Row 1 is the first log row, the one for this ride.
		Cursor log = db.routeLogTable.fetchRouteLog(1);
		float length = log.getFloat(log.getColumnIndex("length"));
		String gpx = new String(Files.readAllBytes(new File(host.activity.getFilesDir(), log.getString(log.getColumnIndex("filename"))).toPath()));
		db.close();
		// Pulls lat and lon from every point of the log file in file order; consecutive points are
		// summed with Location.distanceTo, and the row's length must agree within 1 m.
		Matcher point = Pattern.compile("lat=\"([-0-9.]+)\" lon=\"([-0-9.]+)\"").matcher(gpx);
		float measured = 0;
		Location last = null;
		while (point.find()) {
			Location l = new Location("gpx");
			l.setLatitude(Double.parseDouble(point.group(1)));
			l.setLongitude(Double.parseDouble(point.group(2)));
			measured += last == null ? 0 : last.distanceTo(l);
			last = l;
		}
		assertEquals(measured, length, 1);
	}

	@Test
	public void pauseStopsRouteTrackingAndBeepsReplaceSpeech() throws Exception {
		// Set before the start, so beeps replace speech for the whole ride; commit writes it at
		// once.
		PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putString("SoundOptions", "Beep").commit();
		clickStart();
		// Starting beeps twice, once for the first waypoint and once for the start.
		assertEquals("first waypoint and start", 2, host.beeps.size());
		Button pause = (Button) host.activity.findViewById(R.id.button_pause);
		pause.performClick();
		AppHost.waitFor("the pause", () -> pause.getText().toString().equals("Continue"));
		// A fix while paused leaves the current waypoint at 12.
		host.fix(50.9600, 5.4850);
		assertEquals("paused: the waypoint stays", "12", host.service.getBicycleTrack().getCurrentWpName());
		pause.performClick();
		AppHost.waitFor("the pause to end", () -> pause.getText().toString().equals("Pause"));
		host.fix(50.9601, 5.4851);
		// After continuing, a fix at almost the same place moves on to 27 and beeps a third time,
		// and nothing is spoken at any point.
		assertEquals("27", host.service.getBicycleTrack().getCurrentWpName());
		assertEquals(3, host.beeps.size());
		assertTrue(spoken().isEmpty());
	}

	@Test
	public void offTrackRouteLeadsBackToTheNetwork() throws Exception {
		// The map tab is opened before starting, so its overlays are there when the route back is
		// drawn.
		MapView map = (MapView) host.tab(0, TabMapActivity.class).findViewById(R.id.mapview_drive);
		clickStart();
		ride(0, 1);
		// This fix lies far enough off the tour to put navigation off track.
		host.fix(50.9650, 5.4950);
		assertEquals("off track", spoken().get(spoken().size() - 1));
		// Waits until two NavigationTrackOverlays hold nodes, read through their private nodes
		// field.
		AppHost.waitFor("the route to the network on the map", () -> {
			int drawn = 0;
			for (Overlay o : map.getOverlays())
				if (o instanceof NavigationTrackOverlay && !((List<?>) ReflectionHelpers.getField(o, "nodes")).isEmpty())
					drawn++;
			return drawn == 2;
		});
		// getBicycleRoute holds the route back, which ends on the network route's next track point
		// within 1e-5 degrees, about a metre.
		TrackPointList back = host.service.getBicycleTrack().getBicycleRoute().getTrackPointList();
		TrackPoint end = back.get(back.size() - 1);
		TrackPoint join = host.service.getBicycleTrack().getBicycleNetworkRoute().getNextTrackPoint();
		assertEquals(join.getLatitude(), end.getLatitude(), 1e-5);
		assertEquals(join.getLongitude(), end.getLongitude(), 1e-5);
		// Fixes on every second point of the route back, then on its end, bring the rider onto the
		// network.
		for (int i = 2; i < back.size() - 1; i += 2)
			host.fix(back.get(i).getLatitude(), back.get(i).getLongitude());
		host.fix(end.getLatitude(), end.getLongitude());
		assertEquals("on the bicycle network", spoken().get(spoken().size() - 1));
		assertTrue(host.service.getBicycleTrack().isOnTrack());
	}

	@Test
	public void leavingTheRouteBackNearTheNetworkGoesOnAlongTheRoute() throws Exception {
		clickStart();
		ride(0, 1);
		host.fix(50.9650, 5.4950);
		AppHost.waitFor("the route back", () -> host.service.getBicycleTrack().getBicycleRoute().hasTrackpoints());
		// off the route back, but 160 m beside the track and 190 m from the route back's end
		host.fix(50.9588, 5.49795);
		// Leaving the route back this close to the track counts as being back on the network, and
		// navigation then goes on along the tour to its end.
		assertEquals("on the bicycle network", spoken().get(spoken().size() - 1));
		assertTrue(host.service.isRunning());
		ride(4, 8);
		AppHost.waitFor("the end of navigation", () -> !host.service.isRunning());
		assertEquals("destination reached", spoken().get(spoken().size() - 1));
	}

	@Test
	public void dashboardShowsTheRide() throws Exception {
		TabDashboardActivity dash = host.tab(1, TabDashboardActivity.class);
		clickStart();
		host.fix(50.9600, 5.4850);
		// The two fixes are about 560 m apart: 0.008 degrees of longitude at 50.96 N is about 560
		// m and 0.0004 of latitude about 45 m, shown as 0.6.
		host.fix(50.9604, 5.4930);
		// Shows the tab again so its views take up the new fixes.
		host.tab(1, TabDashboardActivity.class);
		assertEquals(18.0, (double) ReflectionHelpers.getField(dash.findViewById(R.id.SpeedView), "speed"), 0.01);
		assertEquals(" 60", ((TextView) dash.findViewById(R.id.textView_altitude)).getText().toString());
		assertEquals("0.6", ((TextView) dash.findViewById(R.id.textView_distance)).getText().toString());
		assertEquals("00:00", ((TextView) dash.findViewById(R.id.textView_time)).getText().toString());
		assertEquals("27", ((TextView) dash.findViewById(R.id.textView_waypoint)).getText().toString());
		TrackView track = (TrackView) dash.findViewById(R.id.TrackView);
		assertTrue((Boolean) ReflectionHelpers.getField(track, "hasProgress"));
		// Progress is about 0.27 along the track, and the track view holds three nodes, as many as
		// the route has drive points.
		assertEquals(0.27f, (Float) ReflectionHelpers.getField(track, "progress"), 0.05f);
		assertEquals(3, ((List<?>) ReflectionHelpers.getField(track, "nodes")).size());
		assertTrue(dash.findViewById(R.id.SpeedView) instanceof SpeedView);

		// without a lock, the dashboard shows no speed or altitude when it is shown again
		host.satellites(7, 0);
		// Switching away and back makes the dashboard show no speed and "---" for altitude.
		host.tab(0, TabMapActivity.class);
		host.tab(1, TabDashboardActivity.class);
		assertEquals(0.0, (double) ReflectionHelpers.getField(dash.findViewById(R.id.SpeedView), "speed"), 0);
		assertEquals("---", ((TextView) dash.findViewById(R.id.textView_altitude)).getText().toString());
	}

	@Test
	public void waypointListShowsProgressAndSelectsTheStart() throws Exception {
		TabWaypointListActivity list = host.tab(3, TabWaypointListActivity.class);
		ListView rows = list.getListView();
		// A route loaded from a file is named "Temporary route"; each row's bottom text is its
		// track distance in km to one decimal.
		assertEquals("Temporary route", ((TextView) list.findViewById(R.id.textView_route_name)).getText().toString());
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals("27", ((TextView) rows.getChildAt(1).findViewById(R.id.toptext)).getText().toString());
		assertEquals("1.1 km", ((TextView) rows.getChildAt(1).findViewById(R.id.bottomtext)).getText().toString());
		assertEquals("2.1 km", ((TextView) rows.getChildAt(2).findViewById(R.id.bottomtext)).getText().toString());

		// Chooses row 1 as the start through its context menu; the index changes asynchronously,
		// hence the wait.
		AppHost.contextMenu(rows, 1, "Start from this waypoint");
		AppHost.waitFor("the chosen start", () -> host.service.getBicycleTrack().getNextWaypointIndex() == 1);
		list = host.tab(3, TabWaypointListActivity.class);
		// Row 0 is ticked as visited, and row 1 is unticked with the 0xFF0000FF background of the
		// next waypoint.
		assertEquals(R.drawable.checkbox, shadowOf(((ImageView) rows.getChildAt(0).findViewById(R.id.imageView_Check)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.checkbox_gray, shadowOf(((ImageView) rows.getChildAt(1).findViewById(R.id.imageView_Check)).getDrawable()).getCreatedFromResId());
		assertEquals(0xFF0000FF, ((ColorDrawable) rows.getChildAt(1).findViewById(R.id.rowlayout).getBackground()).getColor());

		clickStart();
		host.tab(3, TabWaypointListActivity.class);
		// While navigating, the choice is refused with a toast and the next waypoint stays 1.
		AppHost.contextMenu(rows, 0, "Start from this waypoint");
		assertEquals("Stop the navigation to change the waypoint", ShadowToast.getTextOfLatestToast());
		assertEquals(1, host.service.getBicycleTrack().getNextWaypointIndex());
	}

	@Test
	public void waypointRowsScrolledBackShowTheirOwnDistance() throws Exception {
		// a drive point every 350 m, more than the list shows at once
		StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">");
		// Thirty waypoints 0.005 degrees of longitude apart, with track points at the same places;
		// Locale.US keeps a decimal point in the numbers.
		for (int i = 0; i < 30; i++)
			gpx.append(String.format(Locale.US, "<wpt lat=\"50.96\" lon=\"%.3f\"><name>%d</name></wpt>", 5.4 + i * 0.005, i));
		gpx.append("<trk><trkseg>");
		for (int i = 0; i < 30; i++)
			gpx.append(String.format(Locale.US, "<trkpt lat=\"50.96\" lon=\"%.3f\"/>", 5.4 + i * 0.005));
		File route = new File(host.activity.getFilesDir(), "Route_long.gpx");
		Files.write(route.toPath(), gpx.append("</trkseg></trk></gpx>").toString().getBytes());
		host.service.loadRouteFromGpx(route.getPath());
		ListView rows = host.tab(3, TabWaypointListActivity.class).getListView();
		assertEquals(30, rows.getAdapter().getCount());

		// Scrolling to the end and back makes the list rebind its rows, and the first row must
		// then show its own empty distance, not one left over from another row.
		rows.scrollListBy(30 * rows.getChildAt(0).getHeight());
		AppHost.idle();
		rows.scrollListBy(-30 * rows.getChildAt(0).getHeight());
		AppHost.idle();
		assertEquals(0, rows.getFirstVisiblePosition());
		assertEquals("0", ((TextView) rows.getChildAt(0).findViewById(R.id.toptext)).getText().toString());
		assertEquals("the first drive point has no distance", "", ((TextView) rows.getChildAt(0).findViewById(R.id.bottomtext)).getText().toString());
	}

	@Test
	public void rideIsLoggedWhenNavigationStops() throws Exception {
		clickStart();
		host.fix(50.9600, 5.4850);
		host.fix(50.9604, 5.4930);
		// The second click stops navigation, which writes the log.
		start.performClick();
		AppHost.waitFor("navigation to stop", () -> !host.service.isRunning());

		RouteDatabase db = new RouteDatabase(host.activity);
		db.open();
		Cursor logs = db.routeLogTable.fetchAllRouteLogs();
		assertEquals(1, logs.getCount());
		Cursor log = db.routeLogTable.fetchRouteLog(1);
		// The tour loaded from a GPX file is logged with route_id -1.
		assertEquals(-1, log.getLong(log.getColumnIndex("route_id")));
		// The two fixes are about 563 m apart, within 20 of 580; datetime is in milliseconds and
		// must fall within the last minute.
		assertEquals(580, log.getFloat(log.getColumnIndex("length")), 20);
		assertTrue(System.currentTimeMillis() - log.getLong(log.getColumnIndex("datetime")) < 60000);
		String gpx = new String(Files.readAllBytes(new File(host.activity.getFilesDir(), log.getString(log.getColumnIndex("filename"))).toPath()));
		db.close();
		// One trkpt per fix, and the file ends with the closing gpx tag.
		assertEquals(2, gpx.split("<trkpt").length - 1);
		assertTrue(gpx.trim().endsWith("</gpx>"));
	}
}
