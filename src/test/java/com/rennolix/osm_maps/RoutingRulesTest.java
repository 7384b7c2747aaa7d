/*
 * Tests route building between nodes: first Dijkstra over a hand-made path list, then
 * OsmMapData.onTap over the downloaded set. Each tap adds drive points and track points to the
 * lists passed in, or returns false and changes nothing when no path exists.
 */
package com.rennolix.osm_maps;

import com.google.android.maps.GeoPoint;
import com.rennolix.host.AppHost;
import com.rennolix.osm_maps.dijkstra.Dijkstra;
import com.rennolix.osm_maps.paths.OsmPathEntry;
import com.rennolix.osm_maps.waypoints.OsmWaypoint;
import com.rennolix.osm_maps.waypoints.OsmWaypointReader;
import com.rennolix.route.RouteProgress;
import com.rennolix.route.tracks.TrackPointList;
import com.rennolix.route.waypoints.WayPointList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Path building between tapped nodes: direct paths either way round, Dijkstra, no path. */
@RunWith(RobolectricTestRunner.class)
public class RoutingRulesTest {

	/**
	 * Builds a node named after its id at 0,0, enough for getPath to look it up.
	 */
	private static OsmWaypoint node(int id) {
		return new OsmWaypoint(id, String.valueOf(id), new GeoPoint(0, 0));
	}

	@Test
	public void dijkstraTakesTheShortestPathAndStopsAtUnreachableNodes() {
		Dijkstra dijkstra = new Dijkstra();
		// The first and third numbers are the ends and the last is the length: from 1, the way
		// 1-2-3-4 costs 100 + 100 + 50 = 250, less than 500 + 50 over the direct 1-3 entry, and
		// node 6 is reached only from 5.
		dijkstra.setPathList(Arrays.asList(new OsmPathEntry(1, 0, 2, 100), new OsmPathEntry(2, 1, 3, 100),
				new OsmPathEntry(1, 2, 3, 500), new OsmPathEntry(3, 3, 4, 50), new OsmPathEntry(5, 4, 6, 10)));
		dijkstra.setStart(1);
		dijkstra.findPath();
		// getPath lists the nodes from the target back to the start; an unreached node gives just
		// itself, and a node outside the graph gives an empty list.
		assertEquals(Arrays.asList(4, 3, 2, 1), dijkstra.getPath(node(4)));
		assertEquals("unreached", Arrays.asList(6), dijkstra.getPath(node(6)));
		assertTrue("not in the graph", dijkstra.getPath(node(9)).isEmpty());
	}

	@Test
	public void tapsAddPathsInEitherDirectionOrReportNoPath() throws Exception {
		AppHost.downloadMaps();
		List<OsmWaypoint> nodes = new OsmWaypointReader(null).readAll(new RouteProgress(0, 0));
		OsmMapData map = new OsmMapData();
		map.loadMaps(RuntimeEnvironment.getApplication());
		TrackPointList track = new TrackPointList();
		WayPointList drive = new WayPointList();

		// The first tap only sets a start, so no track is added.
		assertTrue(map.onTap(nodes.get(4), track, drive));
		assertEquals(0, track.size());
		// path 3 runs from node 27 to node 56: tapping 56 then 27 takes it backwards
		assertTrue(map.onTap(nodes.get(1), track, drive));
		// Taken backwards, the five points run from 50.97 N down to 50.96 N, and node 27's drive
		// point carries the path length and the index of the last point.
		assertEquals(5, track.size());
		assertEquals(50970000, track.get(0).getLocation().getLatitudeE6());
		assertEquals(50960000, track.get(4).getLocation().getLatitudeE6());
		assertEquals(1125, drive.getLast().getDistance(), 0);
		assertEquals(4, drive.getLast().getTrackIndex());

		// There is no path to this node, so onTap returns false and both lists keep their sizes.
		assertFalse(map.onTap(nodes.get(8), track, drive));
		assertEquals(2, drive.size());
		assertEquals(5, track.size());

		// from 27 to 61 there is no direct path: Dijkstra goes over 34
		assertTrue(map.onTap(nodes.get(5), track, drive));
		// Two drive points are added, 34 and then 61, and distances add up path by path: 1125 +
		// 1066 + 1125 = 3316; the measured track length may differ by up to 40.
		assertEquals(4, drive.size());
		assertEquals("34", drive.get(2).getName());
		assertEquals(1125 + 1066 + 1125, drive.getLast().getDistance(), 0);
		assertEquals(1125 + 1066 + 1125, track.getTrackLength(), 40);
	}
}
