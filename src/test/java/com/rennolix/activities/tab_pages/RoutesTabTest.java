package com.rennolix.activities.tab_pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rennolix.R;
import com.rennolix.activities.open_save.FileOpenActivity;
import com.rennolix.database.RouteDatabase;
import com.rennolix.host.AppHost;
import com.rennolix.route.waypoints.WayPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 and 7: importing a GPX route, and loading, renaming and deleting stored routes. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTabTest {

	private AppHost host;
	private RouteDatabase db;

	@Before
	public void start() throws Exception {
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

	private String rowText(ListView list, int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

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
		new File(rides, "notes.txt").createNewFile();
		TabRoutesActivity routes = host.tab(2, TabRoutesActivity.class);
		routes.findViewById(R.id.button_add).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult open = shadowOf(routes).getNextStartedActivityForResult();
		assertEquals("gpx", open.intent.getStringExtra("ext"));

		FileOpenActivity files = Robolectric.buildActivity(FileOpenActivity.class, open.intent).setup().get();
		ListView list = files.getListView();
		int dir = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (rowText(list, i, R.id.toptext).equals("rides"))
				dir = i;
		shadowOf(list).performItemClick(dir);
		AppHost.idle();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("..", rowText(list, 0, R.id.toptext));
		assertEquals("genk-tour.gpx", rowText(list, 1, R.id.toptext));
		shadowOf(list).performItemClick(1);
		assertTrue(files.isFinishing());
		shadowOf(routes).receiveResult(open.intent, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());

		assertEquals("12 27 34", names(host.service.getBicycleTrack().getDrivePoints()));
		assertEquals(0, host.activity.getTabHost().getCurrentTab());
		Cursor row = db.routeTable.fetchRoute(host.service.getRouteId());
		assertEquals("genk-tour", row.getString(row.getColumnIndex("title")));
		assertEquals(2133, row.getFloat(row.getColumnIndex("length")), 20);
		assertTrue(new File(host.activity.getFilesDir(), row.getString(row.getColumnIndex("filename"))).exists());
	}

	@Test
	public void storedRouteIsLoadedRenamedAndDeleted() throws Exception {
		File file = AppHost.copyTour(new File(host.activity.getFilesDir(), "Route_tour.gpx"));
		long id = db.routeTable.createRoute("Tour", file.getName(), 2133);
		TabRoutesActivity routes = host.tab(2, TabRoutesActivity.class);
		routes.onResume();
		AppHost.idle();
		ListView list = routes.getListView();
		assertEquals("Tour", rowText(list, 0, R.id.text1));
		assertEquals("2.1 km", rowText(list, 0, R.id.length));

		shadowOf(list).performItemClick(0);
		assertEquals("12 27 34", names(host.service.getBicycleTrack().getDrivePoints()));
		assertEquals(id, host.service.getRouteId());
		assertEquals(0, host.activity.getTabHost().getCurrentTab());

		// while navigating, loading asks first
		host.tab(2, TabRoutesActivity.class);
		host.service.start();
		AppHost.waitFor("navigation", host.service::isRunning);
		host.service.newRoute();
		shadowOf(list).performItemClick(0);
		AppHost.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(host.service.isRunning());
		assertEquals(0, host.service.getBicycleTrack().getDrivePoints().size());
		shadowOf(list).performItemClick(0);
		AppHost.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		AppHost.waitFor("navigation to stop", () -> !host.service.isRunning());
		assertEquals(3, host.service.getBicycleTrack().getDrivePoints().size());

		host.tab(2, TabRoutesActivity.class);
		AppHost.contextMenu(list, 0, "Rename");
		ShadowActivity.IntentForResult edit = shadowOf(routes).getNextStartedActivityForResult();
		Activity editor = Robolectric.buildActivity(RouteEditActivity.class, edit.intent).setup().get();
		assertEquals("2.1 km", ((TextView) editor.findViewById(R.id.route_length)).getText().toString());
		((EditText) editor.findViewById(R.id.title)).setText("Genk tour");
		editor.findViewById(R.id.button_confirm).performClick();
		shadowOf(routes).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		Cursor row = db.routeTable.fetchRoute(id);
		assertEquals("Genk tour", row.getString(row.getColumnIndex("title")));

		AppHost.contextMenu(list, 0, "Delete");
		assertEquals(0, db.routeTable.fetchAllRoutes().getCount());
		assertFalse(file.exists());
		assertEquals(0, list.getAdapter().getCount());
	}
}
