/*
 * Exercises RouteDatabase's two tables directly against the Robolectric application, with no
 * screens involved. Routes are created, reread after a close and reopen, renamed and deleted.
 * Route logs are found by row id and by route id. Each test opens its own RouteDatabase and closes
 * it at the end.
 */
package com.rennolix.database;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The routes and routelogs tables. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	@Test
	public void routesAreStoredRenamedAndDeleted() {
		RouteDatabase db = new RouteDatabase(RuntimeEnvironment.getApplication());
		db.open();
		long first = db.routeTable.createRoute("Tour", "Route_1.gpx", 2133f);
		long second = db.routeTable.createRoute("Loop", "Route_2.gpx", 6514f);
		// Closing and reopening shows the rows outlive the connection.
		db.close();
		db.open();
		assertEquals(2, db.routeTable.fetchAllRoutes().getCount());
		// updateRoute returns true when a row was changed; it sets only the title, so filename and
		// length keep their values.
		assertTrue(db.routeTable.updateRoute(second, "Long loop"));
		Cursor route = db.routeTable.fetchRoute(second);
		assertEquals("Long loop", route.getString(route.getColumnIndex(RouteTable.KEY_TITLE)));
		assertEquals("Route_2.gpx", route.getString(route.getColumnIndex(RouteTable.KEY_FILENAME)));
		assertEquals(6514f, route.getFloat(route.getColumnIndex(RouteTable.KEY_LENGTH)), 0);

		assertTrue(db.routeTable.deleteRoute(first));
		// A second delete, or a rename of the deleted id, finds no row and returns false.
		assertFalse(db.routeTable.deleteRoute(first));
		assertFalse(db.routeTable.updateRoute(first, "gone"));
		try {
			// fetchRoute still returns a cursor for a missing id, but the cursor holds no row, so
			// reading a column throws.
			db.routeTable.fetchRoute(first).getString(1);
			fail("no row for a deleted route");
		} catch (CursorIndexOutOfBoundsException expected) {
		}
		assertTrue("ids are not reused", db.routeTable.createRoute("New", "Route_3.gpx", 1f) > second);
		// A null title is refused, and createRoute reports a refused insert as -1.
		assertEquals(-1, db.routeTable.createRoute(null, "Route_4.gpx", 1f));
		db.close();
	}

	@Test
	public void routeLogsAreFoundByIdAndRoute() {
		RouteDatabase db = new RouteDatabase(RuntimeEnvironment.getApplication());
		db.open();
		// Arguments are route id, file name, duration, date-time in ms and length, as the reads
		// below confirm.
		long a = db.routeLogTable.createRouteLog(7, "log_a.gpx", 900000, 1781000000000L, 2133f);
		long b = db.routeLogTable.createRouteLog(8, "log_b.gpx", 60000, 1781000600000L, 300f);
		Cursor log = db.routeLogTable.fetchRouteLog(a);
		assertEquals(7, log.getLong(log.getColumnIndex(RouteLogTable.KEY_ROUTE_ID)));
		assertEquals(900000, log.getLong(log.getColumnIndex(RouteLogTable.KEY_DURATION)));
		assertEquals(1781000000000L, log.getLong(log.getColumnIndex(RouteLogTable.KEY_DATE_TIME)));
		Cursor byRoute = db.routeLogTable.fetchRouteLogByRouteId(8);
		assertEquals(b, byRoute.getLong(byRoute.getColumnIndex(RouteLogTable.KEY_ROWID)));
		assertEquals("log_b.gpx", byRoute.getString(byRoute.getColumnIndex(RouteLogTable.KEY_FILENAME)));

		assertTrue(db.routeLogTable.deleteRouteLog(a));
		// Only log b is left.
		assertEquals(1, db.routeLogTable.fetchAllRouteLogs().getCount());
		db.close();
	}
}
