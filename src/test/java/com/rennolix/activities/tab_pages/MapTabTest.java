/*
 * Map tab tests: building a route by tapping map nodes, finding a town, a search that fails, a
 * single polling thread, and centring on the last fix. start downloads the maps, reads every node
 * with OsmWaypointReader into nodes, creates the host and waits until the service has read the map
 * data. Tests tap nodes by their index in nodes.
 */
package com.rennolix.activities.tab_pages;

import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.rennolix.R;
import com.rennolix.activities.find_city.FindCityActivity;
import com.rennolix.database.RouteDatabase;
import com.rennolix.host.AppHost;
import com.rennolix.osm_maps.waypoints.OsmWaypoint;
import com.rennolix.osm_maps.waypoints.OsmWaypointReader;
import com.rennolix.route.RouteProgress;
import com.rennolix.route.tracks.TrackPointList;
import com.rennolix.route.waypoints.WayPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5, 15 and 16: building a route on the map, finding a town, going to my position. */
@RunWith(RobolectricTestRunner.class)
public class MapTabTest {

	private AppHost host;
	private List<OsmWaypoint> nodes;

	@Before
	public void start() throws Exception {
		AppHost.downloadMaps();
		// The progress starts at 0 of 0; only the returned list is used here.
		nodes = new OsmWaypointReader(null).readAll(new RouteProgress(0, 0));
		host = new AppHost();
		AppHost.waitFor("the map set", () -> host.service.getOsmMapData().mapDataIsRead());
	}

	@After
	public void close() {
		host.close();
	}

	private List<WayPoint> drivePoints() {
		return host.service.getBicycleTrack().getDrivePoints();
	}

	@Test
	public void tappedNodesBecomeASavedRoute() throws Exception {
		TabRoutesActivity routes = host.tab(2, TabRoutesActivity.class);
		// Item 0 of the add dialog switches the service into track edit mode and shows the map
		// tab, index 0.
		routes.findViewById(R.id.button_add).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppHost.idle();
		assertTrue(host.service.getOsmMapData().isTrackEditMode());
		assertEquals(0, host.activity.getTabHost().getCurrentTab());
		TabMapActivity map = host.tab(0, TabMapActivity.class);
		MapView mapView = (MapView) map.findViewById(R.id.mapview_drive);
		// Tapping has to wait until the nodes are drawn, which the test takes as more than 9
		// overlays on the map.
		AppHost.waitFor("the nodes on the map", () -> mapView.getOverlays().size() > 9);

		AppHost.tapNode(mapView, nodes.get(0));
		AppHost.tapNode(mapView, nodes.get(1));
		// After each tap a toast shows the total length: 1.1 km after two nodes and 3.3 km after
		// four.
		assertEquals("Length: 1.1 km", ShadowToast.getTextOfLatestToast());
		AppHost.tapNode(mapView, nodes.get(4));
		AppHost.tapNode(mapView, nodes.get(3));
		assertEquals("Length: 3.3 km", ShadowToast.getTextOfLatestToast());
		// 45 to 34 has no direct path: the shortest one runs over two more nodes
		AppHost.tapNode(mapView, nodes.get(2));
		assertEquals("Length: 6.5 km", ShadowToast.getTextOfLatestToast());
		// Five taps give 7 drive points, since the path to the last node adds two more; the last
		// drive point is named "34".
		assertEquals(7, drivePoints().size());
		assertEquals("34", drivePoints().get(6).getName());

		AppHost.tapNode(mapView, nodes.get(8));
		// Node 8 cannot be reached, so the route stays at 7 drive points.
		assertEquals("No path found to this node", ShadowToast.getTextOfLatestToast());
		assertEquals(7, drivePoints().size());

		map.findViewById(R.id.button_delete).performClick();
		// Delete removes only the last drive point. The track is cut back to match, so its length
		// drops from 6.5 km to 5458 metres, give or take 5.
		assertEquals(6, drivePoints().size());
		// the track ends at the drive point that is now the last one, 27
		TrackPointList track = host.service.getBicycleTrack().getTrackPointList();
		assertEquals(0, track.get(track.size() - 1).distanceTo(drivePoints().get(5)), 1);
		assertEquals(5458, host.service.getBicycleTrack().GetTrackLength(), 5);

		// Save leaves edit mode and opens the route editor. It proposes a title starting with the
		// node names in order, which the test replaces.
		map.findViewById(R.id.button_save).performClick();
		assertFalse(host.service.getOsmMapData().isTrackEditMode());
		RouteEditActivity editor = host.open(RouteEditActivity.class);
		EditText title = (EditText) editor.findViewById(R.id.title);
		assertTrue(title.getText().toString().startsWith("Route_12_27_56_45"));
		title.setText("Genk loop");
		editor.findViewById(R.id.button_confirm).performClick();
		AppHost.idle();

		assertEquals("Route saved", ShadowToast.getTextOfLatestToast());
		// After confirming, the routes tab (index 2) is shown and the database row holds the new
		// title, with a non-empty route file. The routes list shows the single saved route.
		assertEquals(2, host.activity.getTabHost().getCurrentTab());
		RouteDatabase db = new RouteDatabase(host.activity);
		db.open();
		Cursor row = db.routeTable.fetchRoute(host.service.getRouteId());
		assertEquals("Genk loop", row.getString(row.getColumnIndex("title")));
		assertTrue(new File(host.activity.getFilesDir(), row.getString(row.getColumnIndex("filename"))).length() > 0);
		db.close();
		assertEquals(1, ((ListView) routes.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void foundTownCentresTheMapAndIsRemembered() throws Exception {
		TabMapActivity map = host.tab(0, TabMapActivity.class);
		// The country spinner is set to index 1 and the query to "den haag". The search runs off
		// the main thread, so the test waits until the list has exactly one result.
		map.findViewById(R.id.imageButton_find).performClick();
		FindCityActivity finder = host.open(FindCityActivity.class);
		((Spinner) finder.findViewById(R.id.spinner_country)).setSelection(1);
		((EditText) finder.findViewById(R.id.EditText_find_city)).setText("den haag");
		finder.findViewById(R.id.button_find).performClick();
		ListView list = finder.getListView();
		AppHost.waitFor("the towns found", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("Den Haag, Netherlands", ((com.rennolix.activities.find_city.FindCityResult) list.getAdapter().getItem(0)).getName());

		AppHost.tapRow(list, 0);
		assertTrue(finder.isDestroyed());
		GeoPoint centre = ((MapView) map.findViewById(R.id.mapview_drive)).getMapCenter();
		// Coordinates are in microdegrees; the centre must lie within 10 of the found place.
		assertEquals(52070500, centre.getLatitudeE6(), 10);
		assertEquals(4300700, centre.getLongitudeE6(), 10);

		// When the finder opens again it shows the last query and country. The country index is
		// also stored under i_country.
		map.findViewById(R.id.imageButton_find).performClick();
		FindCityActivity again = host.open(FindCityActivity.class);
		assertEquals("den haag", ((EditText) again.findViewById(R.id.EditText_find_city)).getText().toString());
		assertEquals(1, ((Spinner) again.findViewById(R.id.spinner_country)).getSelectedItemPosition());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(map).getInt("i_country", 0));
		// Back and idle finish the finder before the host is closed.
		again.onBackPressed();
		AppHost.idle();
	}

	@Test
	public void failedSearchLetsTheUserSearchAgain() throws Exception {
		host.tab(0, TabMapActivity.class).findViewById(R.id.imageButton_find).performClick();
		FindCityActivity finder = host.open(FindCityActivity.class);
		((EditText) finder.findViewById(R.id.EditText_find_city)).setText("genk");
		View find = finder.findViewById(R.id.button_find);
		// With the web host cut off the search fails. The button stays disabled while the search
		// runs and is enabled again when it ends. No result adapter is set. The finally block
		// restores the web host even when an assertion fails.
		AppHost.webHost().setCutOff(true);
		try {
			find.performClick();
			assertFalse(find.isEnabled());
			AppHost.waitFor("the search to end", find::isEnabled);
		} finally {
			AppHost.webHost().setCutOff(false);
		}
		assertNull(finder.getListView().getAdapter());
	}

	@Test
	public void mapTabPolledByOneThreadAfterQuickTabSwitches() throws Exception {
		// Three quick switches away from the map tab and back must not leave extra threads. The
		// check counts frames named run in any inner class of TabMapActivity across all threads,
		// and waits until exactly one is left.
		for (int i = 0; i < 3; i++) {
			host.tab(0, TabMapActivity.class);
			host.tab(2, TabRoutesActivity.class);
		}
		host.tab(0, TabMapActivity.class);
		AppHost.waitFor("one polling thread", () -> {
			int polling = 0;
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
				for (StackTraceElement frame : stack)
					if (frame.getClassName().startsWith(TabMapActivity.class.getName() + "$") && frame.getMethodName().equals("run"))
						polling++;
			return polling == 1;
		});
	}

	@Test
	public void myPositionButtonCentresOnLastFix() throws Exception {
		TabMapActivity map = host.tab(0, TabMapActivity.class);
		// The button stays disabled until a fix arrives. After the fix and idle it is enabled, and
		// clicking it centres the map on exactly 50971200 and 5492300 microdegrees, the fix times
		// one million.
		assertFalse(map.findViewById(R.id.imageButton_my_position).isEnabled());
		host.fix(50.9712, 5.4923);
		AppHost.idle();
		assertTrue(map.findViewById(R.id.imageButton_my_position).isEnabled());
		map.findViewById(R.id.imageButton_my_position).performClick();
		GeoPoint centre = ((MapView) map.findViewById(R.id.mapview_drive)).getMapCenter();
		assertEquals(50971200, centre.getLatitudeE6());
		assertEquals(5492300, centre.getLongitudeE6());
	}
}
