/*
 * Robolectric tests set how the web host serves the map set, start the app through AppHost, and
 * check what the download screen, FileSetLoader, the readers and the map tab make of it. The web
 * host settings sit behind the static AppHost.webHost(), so each test sets them before building
 * its AppHost, and close puts them back for the next test. Download tests wait for the app to ask
 * for the download screen, press start and wait for it to finish. Reading tests call the readers
 * and the loader directly on files placed by AppHost.downloadMaps.
 */
package com.rennolix.osm_maps;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.rennolix.R;
import com.rennolix.activities.download.DownloadActivity;
import com.rennolix.activities.tab_pages.TabMapActivity;
import com.rennolix.host.AppHost;
import com.rennolix.mapoverlay.OsmBicycleTrackOverlay;
import com.rennolix.mapoverlay.OsmWaypointMarker;
import com.rennolix.osm_fileset_loader.FileSetLoader;
import com.rennolix.osm_maps.paths.OsmPathEntry;
import com.rennolix.osm_maps.paths.OsmPathReader;
import com.rennolix.osm_maps.tracks.OsmTrackEntry;
import com.rennolix.osm_maps.tracks.OsmTrackReader;
import com.rennolix.osm_maps.waypoints.OsmWaypoint;
import com.rennolix.osm_maps.waypoints.OsmWaypointReader;
import com.rennolix.route.RouteProgress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 to 4: the map set is downloaded, updated, read and shown; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MapSetTest {

	/**
	 * Set by each test that starts the app; tests that only use the readers or the loader leave it
	 * null.
	 */
	private AppHost host;

	@After
	public void close() throws Exception {
		// Reset to version 1, unchunked and not cut off after every test, since these settings
		// outlive the test that changed them.
		AppHost.webHost().setMapVersion(1);
		AppHost.webHost().setChunked(false);
		AppHost.webHost().setCutOff(false);
		// Null for tests that never built an AppHost, such as readersDecodeTheMapFiles.
		if (host != null)
			host.close();
	}

	/**
	 * Counts by isInstance, so subclasses of type count too; the map tab test uses it to pick
	 * markers and track overlays out of the mixed overlay list.
	 */
	private static int count(List<Overlay> overlays, Class<?> type) {
		int n = 0;
		for (Overlay o : overlays)
			if (type.isInstance(o))
				n++;
		return n;
	}

	/** Runs the download screen the app asked for; its result goes back to the app once it finishes. */
	private DownloadActivity runDownload(boolean update, int result) throws Exception {
		// The wait only sees that the app started some activity for a result; the next line then
		// opens DownloadActivity as that screen.
		AppHost.waitFor("the download screen", () -> shadowOf((Activity) host.activity).peekNextStartedActivityForResult() != null);
		DownloadActivity download = host.open(DownloadActivity.class);
		// The default given to getBooleanExtra is the opposite of update, so a missing "update"
		// extra fails here instead of passing by default.
		assertEquals(update, download.getIntent().getBooleanExtra("update", !update));
		// The radio_int storage choice is hidden on an update and shown on a first download, the
		// only time storage is picked.
		assertEquals(update ? View.GONE : View.VISIBLE, download.findViewById(R.id.radio_int).getVisibility());
		download.findViewById(R.id.button_start).performClick();
		// The screen closes itself once the transfer ends, whether it finished or broke off, so
		// its result code is read only after it is destroyed.
		AppHost.waitFor("the download", download::isDestroyed);
		assertEquals(result, shadowOf(download).getResultCode());
		return download;
	}

	@Test
	public void firstRunDownloadsMapSetToChosenStorageAndLoadsIt() throws Exception {
		// the map host sends the files chunked, with no length
		AppHost.webHost().setChunked(true);
		// Built with no map files on disk, so the app asks for a first download rather than an
		// update.
		host = new AppHost();
		// the download screen offers the phone's memory first
		runDownload(false, Activity.RESULT_OK);

		// The saved internal_phone preference shows the default phone-memory choice was kept,
		// which is why the files are looked for under getFilesDir.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host.activity).getBoolean("internal_phone", false));
		// A zero length would mean the chunked body, sent without a length, was written empty.
		for (String name : new String[] { "version.txt", "001.bin", "002.bin", "003.bin" })
			assertTrue(name, new File(host.activity.getFilesDir(), "bikerouter_maps/" + name).length() > 0);
		assertTrue(ShadowToast.showedToast("Loading the map"));
		// Reading runs after the toast without blocking this thread, hence the poll on
		// mapDataIsRead.
		AppHost.waitFor("the map set to be read", () -> host.service.getOsmMapData().mapDataIsRead());
	}

	@Test
	public void downloadBrokenOffIsCancelledAndKeepsNoPartialFile() throws Exception {
		AppHost.webHost().setCutOff(true);
		host = new AppHost();
		runDownload(false, Activity.RESULT_CANCELED);

		// Neither version.txt nor a complete set is left behind, and no loading starts.
		assertFalse(new File(FileSetLoader.getLocalPath("version.txt")).exists());
		assertFalse(FileSetLoader.getInstance().allFilesExist());
		assertFalse(ShadowToast.showedToast("Loading the map"));
	}

	@Test
	public void higherRemoteVersionIsDownloadedAndReloaded() throws Exception {
		// A version 1 set is on disk before the remote goes to 2, so the app starts with an update
		// to offer and opens the screen with update set to true.
		AppHost.downloadMaps();
		AppHost.webHost().setMapVersion(2);
		host = new AppHost();
		// Kept to tell the reloaded data from the old, because mapDataIsRead alone would already
		// be true for the old object.
		OsmMapData first = host.service.getOsmMapData();
		DownloadActivity download = runDownload(true, Activity.RESULT_OK);
		assertEquals(100, ((ProgressBar) download.findViewById(R.id.progressbar1)).getProgress());

		// The local version file now holds 2; trim drops any line end around it.
		assertEquals("2", new String(Files.readAllBytes(new File(FileSetLoader.getLocalPath("version.txt")).toPath())).trim());
		AppHost.waitFor("the new map set to be read", () -> host.service.getOsmMapData() != first && host.service.getOsmMapData().mapDataIsRead());
	}

	@Test
	public void mapTabShowsNetworkAboveZoom11() throws Exception {
		AppHost.downloadMaps();
		host = new AppHost();
		TabMapActivity map = host.tab(0, TabMapActivity.class);
		MapView mapView = (MapView) map.findViewById(R.id.mapview_drive);
		// tracks are read one by one, after the nodes
		AppHost.waitFor("the nodes and tracks on the map", () -> count(mapView.getOverlays(), OsmWaypointMarker.class) == 9
				&& count(mapView.getOverlays(), OsmBicycleTrackOverlay.class) == 9);
		// The progress bar is hidden, not gone, once reading ends.
		assertEquals(View.INVISIBLE, map.findViewById(R.id.progressBar1).getVisibility());

		// a map set read again, as after an update, is built for the map at once
		OsmMapData first = host.service.getOsmMapData();
		host.service.reloadMaps();
		AppHost.waitFor("the map set read again", () -> host.service.getOsmMapData() != first && host.service.getOsmMapData().mapDataIsRead());
		// Builds the visible overlays of the new set into a fresh list at the view's current zoom,
		// showing that the reloaded data yields all nine nodes without waiting for the view to
		// redraw.
		AppHost.waitFor("the visible part of the new set", () -> {
			List<Overlay> built = new ArrayList<>();
			host.service.getOsmMapData().addVisibleWaypointOverlaysUI(built, null, map, mapView.getZoomLevel());
			return built.size() == 9;
		});

		// At zoom 11 the network is no longer shown; markers are removed asynchronously, so they
		// are polled, and the track overlays are checked once the markers are gone.
		mapView.getController().setZoom(11);
		AppHost.waitFor("the nodes to go", () -> count(mapView.getOverlays(), OsmWaypointMarker.class) == 0);
		assertEquals(0, count(mapView.getOverlays(), OsmBicycleTrackOverlay.class));
	}

	@Test
	public void readersDecodeTheMapFiles() throws Exception {
		AppHost.downloadMaps();
		// One RouteProgress is shared by the waypoint and path readers; after nine nodes its value
		// is 9.
		RouteProgress progress = new RouteProgress(0, 0);
		OsmWaypointReader waypoints = new OsmWaypointReader(RuntimeEnvironment.getApplication());
		List<OsmWaypoint> nodes = waypoints.readAll(progress);
		waypoints.close();
		assertEquals(9, nodes.size());
		assertEquals(9, progress.getValue());
		// Locations are in microdegrees: node 27 sits at 50.96 N, 5.5 E.
		assertEquals("27", nodes.get(1).getName());
		assertEquals(50960000, nodes.get(1).getLocation().getLatitudeE6());
		assertEquals(5500000, nodes.get(1).getLocation().getLongitudeE6());

		OsmPathReader paths = new OsmPathReader(RuntimeEnvironment.getApplication());
		List<OsmPathEntry> entries = paths.readAll(progress);
		paths.close();
		assertEquals(9, entries.size());
		// Path 3 joins nodes 1 and 4 over track 3 and is 1125 long, the figure the routing test
		// expects as the drive distance to node 27.
		OsmPathEntry p = entries.get(3);
		assertEquals(1, p.getStart());
		assertEquals(4, p.getStop());
		assertEquals(3, p.getTrack());
		assertEquals(1125, p.getLength());

		OsmTrackReader tracks = new OsmTrackReader(RuntimeEnvironment.getApplication());
		// Tracks are read one at a time by number; track 8 has five points, starting at 50.95 N
		// and ending at 5.515 E.
		OsmTrackEntry track = tracks.readTrackEntry(8);
		assertEquals(5, track.getNodes().size());
		assertEquals(50950000, track.getNodes().get(0).getLatitudeE6());
		assertEquals(5515000, track.getNodes().get(4).getLongitudeE6());
		tracks.close();
	}

	@Test
	public void missingMapFilesReadAsEmpty() throws Exception {
		// Points the loader at phone memory, where nothing has been downloaded, so every map file
		// is missing.
		FileSetLoader.getInstance().setInternal(RuntimeEnvironment.getApplication(), true);
		assertFalse(FileSetLoader.getInstance().allFilesExist());
		// The readers give empty lists for missing files rather than failing.
		assertTrue(new OsmWaypointReader(RuntimeEnvironment.getApplication()).readAll(new RouteProgress(0, 0)).isEmpty());
		assertTrue(new OsmPathReader(RuntimeEnvironment.getApplication()).readAll(new RouteProgress(0, 0)).isEmpty());
	}

	@Test
	public void versionCheckComparesRemoteWithLocal() throws Exception {
		AppHost.downloadMaps();
		FileSetLoader loader = FileSetLoader.getInstance();
		assertTrue(loader.allFilesExist());
		// Local and remote are both 1 here, so nothing is newer; remote 2 over local 1 is newer.
		assertFalse(loader.newerVersionExists());
		AppHost.webHost().setMapVersion(2);
		assertTrue(loader.newerVersionExists());
		// A local 3 above remote 2 means no update, so the check asks for a higher remote version,
		// not merely a different one.
		FileWriter local = new FileWriter(FileSetLoader.getLocalPath("version.txt"));
		local.write("3\n");
		local.close();
		assertFalse(loader.newerVersionExists());
		new File(FileSetLoader.getLocalPath("version.txt")).delete();
		assertFalse("no local version, no update", loader.newerVersionExists());
	}

	@Test
	public void downloadCountsFilesAndBytes() throws Exception {
		AppHost.downloadMaps();
		FileSetLoader loader = FileSetLoader.getInstance();
		// Downloads only 003.bin again, the file that getTracksFile names.
		loader.download("003.bin", new Handler(Looper.getMainLooper()));
		long size = new File(FileSetLoader.getTracksFile()).length();
		assertTrue(size > 100);
		// The byte counters cover just this one file, while the file counters report 4 of 4, the
		// size of the whole set.
		assertEquals(size, loader.getBytesTotal());
		assertEquals(size, loader.getBytesDone());
		assertEquals(4, loader.getFilesDone());
		assertEquals(4, loader.getFilesTotal());
	}
}
