/*
 * Drives the Routes tab end to end under Robolectric, through the same taps and menus a rider
 * would use. It checks the result in three places: the service's loaded track, the map tab's
 * framing and the route table. Each test starts a fresh AppHost, then opens a RouteDatabase on the
 * app's own main activity. Rows the app writes can therefore be read here, and rows written here
 * show in the app. Both are closed after the test, the database first.
 */
package com.rennolix.activities.tab_pages;

import android.app.Activity;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.rennolix.R;
import com.rennolix.activities.help.HelpActivity;
import com.rennolix.activities.open_save.FileOpenActivity;
import com.rennolix.database.RouteDatabase;
import com.rennolix.host.AppHost;
import com.rennolix.route.waypoints.WayPoint;
import com.rennolix.route.waypoints.WayPointList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 and 7: importing a GPX route, and loading, renaming and deleting stored routes. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTabTest {

	private AppHost host;
	private RouteDatabase db;

	@Before
	public void start() throws Exception {
		// Must run before the host is built, so the app starts with its map files already in
		// place.
		AppHost.downloadMaps();
		host = new AppHost();
		db = new RouteDatabase(host.activity);
		db.open();
	}

	@After
	public void close() {
		db.close();
		host.close();
	}

	/**
	 * Finds the row by child index and does not subtract getFirstVisiblePosition as
	 * AppHost.touchRow does. So position counts from the first row on screen; the lists here are
	 * short enough to show from row 0.
	 */
	private String rowText(ListView list, int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	/**
	 * Joins the names with single spaces and trims the trailing one, so nodes 12, 27 and 34 give
	 * "12 27 34".
	 */
	private static String names(List<WayPoint> points) {
		String s = "";
		for (WayPoint p : points)
			s += p.getName() + " ";
		return s.trim();
	}

	@Test
	public void importedGpxBecomesANamedRoute() throws Exception {
		File rides = new File(Environment.getExternalStorageDirectory(), "rides");
		AppHost.copyTour(new File(rides, "genk-tour.gpx"));
		// A file of another type in the same folder; the listing below must leave it out, which
		// shows the picker filters on the ext extra.
		new File(rides, "notes.txt").createNewFile();
		// zoom 14 with the map's own buttons, which shows less than the whole route
		TabMapActivity mapTab = host.tab(0, TabMapActivity.class);
		MapView map = (MapView) mapTab.findViewById(R.id.mapview_drive);
		ViewGroup zoomButtons = (ViewGroup) map.getZoomButtonsController().getZoomControls();
		zoomButtons.getChildAt(1).performClick();
		zoomButtons.getChildAt(1).performClick();
		// The map tab sets its private zoomWhenStopped field by itself, so waitFor idles the
		// looper until it reads 14. The span checks further down then show that the import
		// reframed the map from this zoom.
		AppHost.waitFor("the zoom kept by the map tab", () -> (int) ReflectionHelpers.getField(mapTab, "zoomWhenStopped") == 14);
		TabRoutesActivity routes = host.tab(2, TabRoutesActivity.class);
		routes.findViewById(R.id.button_add).performClick();
		// The add button opens a choice dialog; item 1 is the one that asks for the file picker,
		// which host.open then checks and shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		FileOpenActivity files = host.open(FileOpenActivity.class);
		// The picker is told through the ext extra to list only gpx files.
		assertEquals("gpx", files.getIntent().getStringExtra("ext"));

		ListView list = files.getListView();
		// Scans every row for the folder; if none matches, dir stays -1 and tapRow fails on the
		// missing child.
		int dir = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (rowText(list, i, R.id.toptext).equals("rides"))
				dir = i;
		AppHost.tapRow(list, dir);
		// Inside rides the list holds the parent entry and the route, but not notes.txt.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("..", rowText(list, 0, R.id.toptext));
		assertEquals("genk-tour.gpx", rowText(list, 1, R.id.toptext));
		AppHost.tapRow(list, 1);
		// Picking the file finishes the picker, and tapRow's idle closes it and hands its result
		// back to the Routes tab.
		assertTrue(files.isDestroyed());

		assertEquals("12 27 34", names(host.service.getBicycleTrack().getDrivePoints()));
		// After an import the app switches to the map tab, index 0.
		assertEquals(0, host.activity.getTabHost().getCurrentTab());
		// the map is framed on the imported route, also when the map tab is shown again
		WayPointList.WaypointBoundaries bounds = host.service.getBicycleTrack().getWaypointBounds();
		host.tab(2, TabRoutesActivity.class);
		host.tab(0, TabMapActivity.class);
		// The center is the midpoint of the bounds by integer division, e.g. latE6min 50960000 and
		// latE6max 50970000 give 50965000.
		assertEquals((bounds.latE6max + bounds.latE6min) / 2, map.getMapCenter().getLatitudeE6());
		assertEquals((bounds.lonE6max + bounds.lonE6min) / 2, map.getMapCenter().getLongitudeE6());
		// The span may be wider than the route but not narrower, so the whole route is on screen.
		assertTrue(map.getLatitudeSpan() >= bounds.latE6max - bounds.latE6min);
		assertTrue(map.getLongitudeSpan() >= bounds.lonE6max - bounds.lonE6min);
		// fetchRoute's cursor is read without moveToFirst, so it comes back already on the row.
		Cursor row = db.routeTable.fetchRoute(host.service.getRouteId());
		// The title is the file name without its .gpx extension; the length is about 2133 m,
		// allowing 20 m either way.
		assertEquals("genk-tour", row.getString(row.getColumnIndex("title")));
		assertEquals(2133, row.getFloat(row.getColumnIndex("length")), 20);
		// The stored file name is relative to the app's private files folder, where the import
		// keeps its own copy.
		assertTrue(new File(host.activity.getFilesDir(), row.getString(row.getColumnIndex("filename"))).exists());
	}

	@Test
	public void storedRouteIsLoadedRenamedAndDeleted() throws Exception {
		// Set up as if a route were already stored: the GPX in the files folder and a 2133 m row
		// that points to it by name.
		File file = AppHost.copyTour(new File(host.activity.getFilesDir(), "Route_tour.gpx"));
		long id = db.routeTable.createRoute("Tour", file.getName(), 2133);
		// the Routes tab shows the new row once it is shown again
		host.tab(3, TabWaypointListActivity.class);
		TabRoutesActivity routes = host.tab(2, TabRoutesActivity.class);
		ListView list = routes.getListView();
		assertEquals("Tour", rowText(list, 0, R.id.text1));
		// Lengths show in km with one decimal, so 2133 m gives 2.1 km.
		assertEquals("2.1 km", rowText(list, 0, R.id.length));

		// Written as a string before the tap, so it is in place when the route loads; "120" comes
		// back as 120f on the route.
		PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putString("warningDistance", "120").commit();
		AppHost.tapRow(list, 0);
		assertEquals("12 27 34", names(host.service.getBicycleTrack().getDrivePoints()));
		assertEquals(id, host.service.getRouteId());
		assertEquals("the preference holds for the route loaded", 120f, host.service.getBicycleTrack().getBicycleNetworkRoute().getWaypointWarningDistance(), 0);
		assertEquals(0, host.activity.getTabHost().getCurrentTab());
		// the waypoint list names the route, also when the main screen comes back to it
		TabWaypointListActivity waypoints = host.tab(3, TabWaypointListActivity.class);
		shadowOf((Activity) host.activity).clickMenuItem(R.id.help_item);
		// Pressing back finishes the help screen; idle then pops it and restarts and resumes the
		// main screen and the waypoint tab under it.
		host.open(HelpActivity.class).onBackPressed();
		AppHost.idle();
		assertEquals("Tour", ((TextView) waypoints.findViewById(R.id.textView_route_name)).getText().toString());

		// while navigating, the list takes no tap
		host.tab(2, TabRoutesActivity.class);
		// The navigate button lives on the main screen, not in a tab, so it is found through
		// host.activity.
		Button start = (Button) host.activity.findViewById(R.id.button_navigate);
		start.performClick();
		// Navigation starts off the main looper, so waitFor polls until the service reports it
		// running.
		AppHost.waitFor("navigation", host.service::isRunning);
		List<WayPoint> loaded = host.service.getBicycleTrack().getDrivePoints();
		AppHost.tapRow(list, 0);
		assertTrue(host.service.isRunning());
		// assertSame shows the tap did not replace the loaded drive points.
		assertSame(loaded, host.service.getBicycleTrack().getDrivePoints());
		// The same button stops navigation.
		start.performClick();
		AppHost.waitFor("navigation to stop", () -> !host.service.isRunning());

		// Long-presses the row and picks Rename from its context menu, which asks for the edit
		// screen.
		AppHost.contextMenu(list, 0, "Rename");
		RouteEditActivity editor = host.open(RouteEditActivity.class);
		assertEquals("2.1 km", ((TextView) editor.findViewById(R.id.route_length)).getText().toString());
		((EditText) editor.findViewById(R.id.title)).setText("Genk tour");
		editor.findViewById(R.id.button_confirm).performClick();
		// idle closes the confirmed editor and hands its result back, after which the Routes list
		// shows the new title.
		AppHost.idle();
		Cursor row = db.routeTable.fetchRoute(id);
		assertEquals("Genk tour", row.getString(row.getColumnIndex("title")));
		assertEquals("Genk tour", rowText(list, 0, R.id.text1));

		AppHost.contextMenu(list, 0, "Delete");
		// Delete removes the table row, the route's GPX file and the list row together.
		assertEquals(0, db.routeTable.fetchAllRoutes().getCount());
		assertFalse(file.exists());
		assertEquals(0, list.getAdapter().getCount());
	}
}
