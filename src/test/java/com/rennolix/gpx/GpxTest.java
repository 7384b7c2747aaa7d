/*
 * Checks both GPX paths of the app. A BicycleNetworkRoute is saved to disk and read back through
 * CombinedBicycleTrack. A ride log written by GpxLogger is parsed with the JDK's DOM parser. Files
 * live in a TemporaryFolder that JUnit empties after each test. The recorder collects route
 * events, so the test can see that loading fires routeLoaded exactly once.
 */
package com.rennolix.gpx;

import android.location.Location;

import com.rennolix.gpx.writer.GpxLogger;
import com.rennolix.route.CombinedBicycleTrack;
import com.rennolix.route.bicycle_network_routes.BicycleNetworkRoute;
import com.rennolix.route.interfaces.RouteEventInterface;
import com.rennolix.route.tracks.TrackPoint;
import com.rennolix.route.waypoints.WayPoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** GPX files: a saved route reads back the same, and a ride log is well-formed. */
@RunWith(RobolectricTestRunner.class)
public class GpxTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<String> events = new ArrayList<String>();
	private final RouteEventInterface recorder = new RouteEventInterface() {
		public void ontrack(Location ep) { }
		public void offtrack(Location ep) { }
		public void routeLoaded() { events.add("loaded"); }
		public void destinationReached(Location ep) { }
		public void waypointChanged() { }
		public void routeToNetworkFound() { }
	};

	/**
	 * Every location has altitude 61.5, so the ele text can be checked exactly.
	 */
	private static Location fix(double lat, double lon, long time) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(61.5);
		l.setTime(time);
		return l;
	}

	@Test
	public void savedRouteReadsBackTheSame() throws Exception {
		BicycleNetworkRoute route = new BicycleNetworkRoute(recorder);
		// The first name holds a space; only "Bridge" comes back, so a name is not carried past
		// its first space.
		String[] names = { "Bridge 12", "27" };
		for (int i = 0; i < 2; i++) {
			WayPoint w = new WayPoint(i);
			w.setName(names[i]);
			w.setLatitude(50.96);
			w.setLongitude(5.485 + i * 0.015);
			route.add(w);
		}
		for (int i = 0; i <= 10; i++)
			route.add(new TrackPoint(50.96, 5.485 + i * 0.0015));
		// Fills in the distances GetTrackLength reports, which the reloaded track must match
		// within 0.01.
		route.calculateDistances();
		File file = folder.newFile("route.gpx");
		route.save(file.getPath());

		CombinedBicycleTrack read = new CombinedBicycleTrack(recorder);
		read.loadRouteFromGpx(file.getPath());
		assertEquals(List.of("loaded"), events);
		assertEquals(11, read.getTrackPointList().size());
		assertEquals(5.4865, read.getTrackPointList().get(1).getLongitude(), 1e-9);
		assertEquals(2, read.getDrivePoints().size());
		assertEquals("Bridge", read.getDrivePoints().get(0).getName());
		assertEquals(5.5, read.getDrivePoints().get(1).getLongitude(), 1e-9);
		assertEquals(route.GetTrackLength(), read.GetTrackLength(), 0.01);
	}

	@Test
	public void rideLogIsWellFormedWithASegmentPerSignalStretch() throws Exception {
		File file = folder.newFile("log.gpx");
		GpxLogger logger = new GpxLogger();
		logger.start(file);
		assertTrue(logger.isLogging());
		TimeZone zone = TimeZone.getDefault();
		// A zone away from UTC during the writes makes the UTC check meaningful; finally restores
		// the default for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Brussels"));
		try {
			logger.writeGps(fix(50.96, 5.485, 1781666090000L));
			// 0.000005 degrees of latitude is about 0.56 m, under the 1 m the logger needs, so
			// this location is dropped.
			logger.writeGps(fix(50.960005, 5.485, 1781666091000L));
			// Losing the signal closes the segment, and the next location opens a second trkseg.
			logger.gpsLost();
			logger.writeGps(fix(50.961, 5.485, 1781666092000L));
		} finally {
			TimeZone.setDefault(zone);
		}
		logger.stop();
		assertFalse(logger.isLogging());
		long size = file.length();
		// After stop, writing a location must leave the file's size unchanged.
		logger.writeGps(fix(50.97, 5.485, 3000));
		assertEquals(size, file.length());

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document gpx = factory.newDocumentBuilder().parse(file);
		// Namespace-aware lookups with "*" match the elements whatever namespace the file
		// declares.
		assertEquals(2, gpx.getElementsByTagNameNS("*", "trkseg").getLength());
		NodeList points = gpx.getElementsByTagNameNS("*", "trkpt");
		assertEquals("a point within 1 m of the last is skipped", 2, points.getLength());
		assertEquals("50.961", points.item(1).getAttributes().getNamedItem("lat").getNodeValue());
		assertEquals("61.5", gpx.getElementsByTagNameNS("*", "ele").item(0).getTextContent());
		assertEquals("time in UTC", "2026-06-17T03:14:50Z", gpx.getElementsByTagNameNS("*", "time").item(0).getTextContent());
	}
}
