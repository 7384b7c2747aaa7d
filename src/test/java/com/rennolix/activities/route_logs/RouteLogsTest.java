/*
 * Tests of the ride log list. start downloads the maps, creates the host, copies the tour as the
 * log file, stores a route "Tour" and a log of it in the database, and opens the log list from the
 * menu. The tests cover the details screen and showing the log on the map, deleting, and
 * exporting.
 */
package com.rennolix.activities.route_logs;

import android.app.Activity;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rennolix.R;
import com.rennolix.activities.log_detail.LogDetailActivity;
import com.rennolix.activities.open_save.FileSaveActivity;
import com.rennolix.activities.tab_pages.TabRoutesActivity;
import com.rennolix.activities.tab_pages.TabWaypointListActivity;
import com.rennolix.database.RouteDatabase;
import com.rennolix.database.TimeString;
import com.rennolix.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 and 14: the list of ride logs, their details on the map, deleting and exporting. */
@RunWith(RobolectricTestRunner.class)
public class RouteLogsTest {

	/**
	 * A fixed time in milliseconds. The expected text always goes through TimeString.getDateTime,
	 * so the checks do not depend on the time zone.
	 */
	private static final long WHEN = 1781000000000L;
	private AppHost host;
	private File log;
	private RouteLogsActivity logs;

	@Before
	public void start() throws Exception {
		AppHost.downloadMaps();
		host = new AppHost();
		log = AppHost.copyTour(new File(host.activity.getFilesDir(), "log_ride.gpx"));
		RouteDatabase db = new RouteDatabase(host.activity);
		db.open();
		// The length 2133 metres shows as "2.1 km", since 2133 / 1000 = 2.133.
		long route = db.routeTable.createRoute("Tour", "Route_tour.gpx", 2133);
		// The duration 900000 ms is 900 s, shown as "00:15:00". The average speed is 2.133 km over
		// 0.25 h = 8.532, shown as "8.5 km/hr".
		db.routeLogTable.createRouteLog(route, log.getName(), 900000, WHEN, 2133);
		db.close();
		shadowOf((Activity) host.activity).clickMenuItem(R.id.itemLogs);
		logs = host.open(RouteLogsActivity.class);
	}

	@After
	public void close() {
		host.close();
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void logDetailsAndViewOnMap() throws Exception {
		// the stored route Tour is loaded from the routes list first
		logs.onBackPressed();
		// Back closes the log list, and idle finishes it, before the route file is copied so that
		// tapping row 0 can load Tour. The log list is then opened again.
		AppHost.idle();
		AppHost.copyTour(new File(host.activity.getFilesDir(), "Route_tour.gpx"));
		AppHost.tapRow(host.tab(2, TabRoutesActivity.class).getListView(), 0);
		TextView routeName = (TextView) host.tab(3, TabWaypointListActivity.class).findViewById(R.id.textView_route_name);
		assertEquals("Tour", routeName.getText().toString());
		shadowOf((Activity) host.activity).clickMenuItem(R.id.itemLogs);
		logs = host.open(RouteLogsActivity.class);

		ListView list = logs.getListView();
		// The adapter turns text1 into a date and time and the length into km, as checked here on
		// the first row.
		assertEquals(TimeString.getDateTime(WHEN), ((TextView) list.getChildAt(0).findViewById(R.id.text1)).getText().toString());
		assertEquals("2.1 km", ((TextView) list.getChildAt(0).findViewById(R.id.length)).getText().toString());

		AppHost.contextMenu(list, 0, "Details");
		Activity detail = host.open(LogDetailActivity.class);
		assertEquals("Tour", text(detail, R.id.textView_route));
		assertEquals(TimeString.getDateTime(WHEN), text(detail, R.id.textview_datetime));
		assertEquals("2.1 km", text(detail, R.id.textView_distance));
		assertEquals("00:15:00", text(detail, R.id.textView_duration));
		assertEquals("8.5 km/hr", text(detail, R.id.textView_average_speed));
		// the details still show after a visit to another app
		host.leaveAndReturn();
		assertEquals("Tour", text(detail, R.id.textView_route));

		// View on map closes the log list and loads the log as a temporary route. It has 3 drive
		// points, the map tab is shown, and the route id is -1. The waypoint tab name changes from
		// "Tour" to "Temporary route".
		detail.findViewById(R.id.button_view_map).performClick();
		AppHost.idle();
		assertTrue(logs.isDestroyed());
		assertEquals(3, host.service.getBicycleTrack().getDrivePoints().size());
		assertEquals(0, host.activity.getTabHost().getCurrentTab());
		// the log is a route that is not stored
		assertEquals(-1, host.service.getRouteId());
		assertEquals("Temporary route", routeName.getText().toString());
	}

	@Test
	public void deleteRemovesRowAndFile() {
		// Delete must remove both the database row and the GPX file in the files directory.
		AppHost.contextMenu(logs.getListView(), 0, "Delete");
		assertEquals(0, logs.getListView().getAdapter().getCount());
		assertFalse(log.exists());
	}

	@Test
	public void exportCopiesLogToChosenFolder() throws Exception {
		// The folder is made before exporting so that it shows in the save screen's folder list.
		File exports = new File(Environment.getExternalStorageDirectory(), "exports");
		exports.mkdirs();
		AppHost.contextMenu(logs.getListView(), 0, "Export");
		FileSaveActivity saver = host.open(FileSaveActivity.class);
		// The save screen suggests the log's own file name.
		assertEquals("log_ride.gpx", text(saver, R.id.edit_filename));
		ListView folders = saver.getListView();
		// The loop taps the row whose toptext reads "exports"; it reads the rows through
		// getChildAt, so all of them must be laid out.
		for (int i = 0; i < folders.getAdapter().getCount(); i++)
			if (((TextView) folders.getChildAt(i).findViewById(R.id.toptext)).getText().toString().equals("exports"))
				AppHost.tapRow(folders, i);
		assertEquals(exports.getAbsolutePath(), text(saver, R.id.textView_dir));
		((EditText) saver.findViewById(R.id.edit_filename)).setText("ride.gpx");
		saver.findViewById(R.id.button_save).performClick();
		AppHost.idle();
		// The copy must match the log byte for byte under the new name.
		assertArrayEquals(Files.readAllBytes(log.toPath()), Files.readAllBytes(new File(exports, "ride.gpx").toPath()));
	}
}
