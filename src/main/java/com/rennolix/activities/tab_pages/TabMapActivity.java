/*
 * Shows a map tab that is bound to GpsTrackerService and draws the service's map data, navigation
 * track, waypoints and a location arrow as overlays. While navigation runs, the map follows the
 * rider, and in track edit mode the user builds a route by tapping waypoints, then saves it as a
 * GPX file with a database row. Service callbacks come in through three listeners that post UI
 * work to the UI thread. A polling thread started in onResume sends the visible window to the map
 * data once the data is read, and again whenever the map is panned or zoomed. An activity result
 * that arrives before the service connects is held in deferedActivityResult and replayed when the
 * connection comes up.
 */
package com.rennolix.activities.tab_pages;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ZoomButtonsController;
import android.widget.ZoomControls;

import com.rennolix.R;
import com.rennolix.activities.StartTabActivity;
import com.rennolix.activities.find_city.FindCityActivity;
import com.rennolix.database.RouteDatabase;
import com.rennolix.database.TimeString;
import com.rennolix.mapoverlay.MylocationArrowOverlay;
import com.rennolix.mapoverlay.MylocationToRouteOverlay;
import com.rennolix.mapoverlay.interfaces.WaypointListener;
import com.rennolix.osm_maps.OsmMapData;
import com.rennolix.osm_maps.interfaces.OsmMapDataListener;
import com.rennolix.osm_maps.waypoints.OsmWaypoint;
import com.rennolix.route.CombinedBicycleTrack;
import com.rennolix.route.RouteProgress;
import com.rennolix.route.tracks.TrackPoint;
import com.rennolix.route.tracks.TrackPointList;
import com.rennolix.route.waypoints.WayPointList;
import com.rennolix.services.GpsTrackerService;
import com.rennolix.services.interfaces.GpsTrackerNavigationListener;
import com.rennolix.services.interfaces.GpsTrackerRouteListener;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class TabMapActivity extends MapActivity implements WaypointListener {

	/**
	 * Preference key for the map center latitude in microdegrees; onStop writes it and onCreate
	 * reads it, together with the longitude and zoom keys below.
	 */
	private static final String STR_LAT = "lat";

	private static final String STR_LON = "lon";

	private static final String STR_ZOOM = "zoom";

	/**
	 * Bundle keys shared by onSaveInstanceState and restoreInstanceState.
	 */
	private static final String SAVE_ONTRACK = "ontrack";

	private static final String SAVE_ZOOM_RUNNING = "zoomRunning";

	private static final String SAVE_ZOOM_STOPPED = "zoomStopped";

	/**
	 * Default center that onCreate uses when no preference is stored yet, in microdegrees like
	 * every GeoPoint coordinate here, so 50960000 means 50.96 degrees.
	 */
	private static final int _GENK_LAT = 50960000;

	private static final int _GENK_LON = 5500000;

	/**
	 * Request codes for startActivityForResult; handleActivityResult switches on them.
	 */
	private static final int ACTIVITY_FIND = 1;

	private static final int ACTIVITY_CREATE = 0;

	public static final int MIN_ZOOM_LEVEL_FOR_WAYPOINTS = 11;

	public static final int MIN_ZOOM_LEVEL_FOR_TRACKS = 11;

	protected MapView mapView;

	/**
	 * Zoom is remembered separately for running and stopped navigation. storeZoomLevelUI stores into
	 * the one matching the current state, and setZoomLevelUI applies it.
	 */
	private int zoomWhenRunning = 17;

	private int zoomWhenStopped = 15;

	private boolean ontrack = false;

	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected. Several methods
	 * below (updateOverlaysUI, storeZoomLevelUI, setZoomLevelUI, routeChanged, zoomToSpan) read it
	 * without a check, so they must only be called while it is set.
	 */
	private GpsTrackerService gpsTrackerService = null;

	private ImageButton buttonMyLocation;

	private ImageButton buttonFindLocation;

	private ImageButton buttonDelete;

	private ImageButton buttonSave;

	private ProgressBar progress;

	/**
	 * Both overlays are created once in onCreate and re-added by each updateOverlaysUI after it
	 * clears the overlay list.
	 */
	private MylocationToRouteOverlay mylocToRoute = null;

	private MylocationArrowOverlay arrow = null;

	/**
	 * The stop flag of the polling thread that onResume started last; each thread has its own.
	 */
	private AtomicBoolean stopthread = new AtomicBoolean(false);

	/**
	 * Registered on the service's map data in onServiceConnected and removed in onDestroy.
	 */
	private OsmMapDataListener myOsmMapDataListener = new OsmMapDataListener() {
		@Override
		public void trackEditModeChanged(boolean trackEditMode) {
			updateButtonsVisibilityUI();
		}

		@Override
		public void mapDataLoaded() {
			// Builds the visible part of the set just read, which the polling thread can miss.
			if (gpsTrackerService != null)
				updateCacheAsync(gpsTrackerService.getOsmMapData());
		}
	};

	/**
	 * Installed on connect and in onResume and removed in onPause, so it gets no calls while the
	 * tab is paused; onResume replays its callbacks to catch up. The UI-facing callbacks post to
	 * the UI thread, so they work whichever thread calls them.
	 */
	private GpsTrackerNavigationListener mylistener = new GpsTrackerNavigationListener() {
		@Override
		public void onTrack() {
		}

		@Override
		public void offTrack() {
		}

		@Override
		public void onWaypointChanged() {
		}

		@Override
		public void onGpsStatusChanged() {
			TabMapActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onGpsStatusChangedUI();
				}
			});
		}

		@Override
		public void onNavigationStatusChanged() {
			TabMapActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onNavigationStatusChangedUI();
				}
			});
		}

		@Override
		public void onLocationUpdated() {
			TabMapActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onLocationUpdatedUI();
				}
			});
		}
	};

	private GpsTrackerRouteListener myRouteListener = new GpsTrackerRouteListener() {

		@Override
		public void onRouteToNetworkFound() {
			// Posts the store-zoom-then-rebuild step to the UI thread.
			updateOverlaysAsync();
		}

		@Override
		public void onRouteIdChanged() {
		}

		@Override
		public void onRouteCreated() {
		}

		@Override
		public void onRouteChanged() {
		}

		@Override
		public void onRouteLoaded() {
			// Fits the map first so the overlays below are built for the new zoom level, which
			// addVisibleFileTrackOverlaysUI depends on. The zoom is kept, so that showing the tab
			// again does not undo the framing.
			zoomToSpan();
			storeZoomLevelUI();
			updateOverlaysUI();
			updateButtonsVisibilityUI();
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is the service's LocalBinder, so the service object is reached directly
			// and can be called like any local object.
			gpsTrackerService = ((GpsTrackerService.LocalBinder) service).getService();
			gpsTrackerService.installListener(mylistener);
			gpsTrackerService.installRouteListener(myRouteListener);
			gpsTrackerService.getOsmMapData().addListener(myOsmMapDataListener);
			// Replays the callbacks so the tab shows the service's current state at once instead
			// of waiting for its next change.
			mylistener.onLocationUpdated();
			mylistener.onGpsStatusChanged();
			mylistener.onNavigationStatusChanged();
			mylistener.onWaypointChanged();
			if (gpsTrackerService.isRunning()) {
				if (gpsTrackerService.getBicycleTrack().isOnTrack()) {
					mylistener.onTrack();
				} else {
					mylistener.offTrack();
				}
			}
			// Without a connected service every button is hidden, so the buttons are refreshed
			// once the service is available.
			updateButtonVisibilityAsync();
			
			// restore possible deferred activity result
			if (deferedActivityResult != null) { 
				// The replay is posted to the UI thread and clears the held result afterwards, so
				// each held result is handled once.
				TabMapActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handleActivityResult(deferedActivityResult.requestCode, deferedActivityResult.resultCode, deferedActivityResult.data);
						deferedActivityResult = null;
					}
				});
			}
			
		}

		public void onServiceDisconnected(ComponentName className) {
			if (gpsTrackerService != null) { 
				gpsTrackerService.removeListener(mylistener);
				gpsTrackerService.removeRouteListener(myRouteListener);
			}
			gpsTrackerService = null;
		}
	};

	
	/**
	 * Removes the last waypoint, then routeChanged reports the new length, rebuilds the overlays,
	 * re-enables the buttons and tells the service.
	 */
	private OnClickListener deleteListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (gpsTrackerService != null) {
				gpsTrackerService.getBicycleTrack().deleteLastWaypoint();
				routeChanged();
			}
		}
	};

	private OnClickListener saveListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Edit mode is left before RouteEditActivity opens with the track length and a default
			// title; the result comes back as ACTIVITY_CREATE.
			if (gpsTrackerService != null) {
				gpsTrackerService.getOsmMapData().setTrackEditMode(false);
				float length = gpsTrackerService.getBicycleTrack().GetTrackLength();
				Intent i = new Intent(TabMapActivity.this, RouteEditActivity.class);
				i.putExtra("length", length);
				i.putExtra("title", "Route" + gpsTrackerService.getBicycleTrack().getWayPointString());
				startActivityForResult(i, ACTIVITY_CREATE);
			}
		}
	};
	
	/**
	 * In track edit mode, Back leaves edit mode and switches the parent tab host to tab index 2.
	 * Otherwise Back is handed to the parent activity, which is cast to StartTabActivity when edit
	 * mode is on.
	 */
	public void onBackPressed() {
			if (gpsTrackerService != null && gpsTrackerService.getOsmMapData().isTrackEditMode()) {
					gpsTrackerService.getOsmMapData().setTrackEditMode(false);
					StartTabActivity parentA = (StartTabActivity) getParent();
					parentA.getTabHost().setCurrentTab(2);// TODO: avoid hard-coded value
			} else {
				getParent().onBackPressed();
			}
		}	
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onDestroy() {
		// The listeners are removed only when a service connection exists, but the unbind below
		// runs in every case.
		if (gpsTrackerService != null) {
			gpsTrackerService.removeRouteListener(myRouteListener);
			gpsTrackerService.removeListener(mylistener);
			gpsTrackerService.getOsmMapData().removeListener(myOsmMapDataListener);
		}
		// Unbinds through the application context, matching the bindService call in onCreate,
		// also when no connection has arrived.
		getApplicationContext().unbindService(mConnection);
		super.onDestroy();
	}

	/**
	 * The locate and find buttons show only while navigation is stopped, and locate is enabled
	 * only when a location is known. Delete and save show only in track edit mode and are enabled
	 * when the track has waypoints or trackpoints. Without a service all four are hidden.
	 */
	private void updateButtonsVisibilityUI() {
		if (gpsTrackerService != null) {
			buttonMyLocation.setEnabled(gpsTrackerService.isRunning() == false && gpsTrackerService.getRouteStats().hasLocation());
			buttonFindLocation.setEnabled(gpsTrackerService.isRunning() == false);
			buttonMyLocation.setVisibility(gpsTrackerService.isRunning() == false ? View.VISIBLE : View.GONE);
			buttonFindLocation.setVisibility(gpsTrackerService.isRunning() == false ? View.VISIBLE : View.GONE);
			buttonDelete.setVisibility(gpsTrackerService.getOsmMapData().isTrackEditMode() ? View.VISIBLE : View.GONE);
			buttonDelete.setEnabled(gpsTrackerService.getBicycleTrack().hasWaypoints());
			buttonSave.setVisibility(gpsTrackerService.getOsmMapData().isTrackEditMode() ? View.VISIBLE : View.GONE);
			buttonSave.setEnabled(gpsTrackerService.getBicycleTrack().hasTrackpoints());
		} else {
			buttonMyLocation.setVisibility(View.GONE);
			buttonFindLocation.setVisibility(View.GONE);
			buttonDelete.setVisibility(View.GONE);
			buttonSave.setVisibility(View.GONE);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tab_map);

		buttonSave = (ImageButton) findViewById(R.id.button_save);
		buttonSave.setOnClickListener(saveListener);
		buttonSave.setVisibility(View.GONE);

		buttonDelete = (ImageButton) findViewById(R.id.button_delete);
		buttonDelete.setOnClickListener(deleteListener);
		buttonDelete.setVisibility(View.GONE);

		mapView = (MapView) findViewById(R.id.mapview_drive);
		mapView.setBuiltInZoomControls(true);

		buttonMyLocation = (ImageButton) findViewById(R.id.imageButton_my_position);
		buttonMyLocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gpsTrackerService != null && gpsTrackerService.getRouteStats().hasLocation()) {
					Location l = gpsTrackerService.getRouteStats().getCurrentLocation();
					mapView.getController().animateTo(new GeoPoint((int) (l.getLatitude() * 1E6), (int) (l.getLongitude() * 1E6)));
				}
			}
		});
		
		buttonFindLocation = (ImageButton) findViewById(R.id.imageButton_find);
		buttonFindLocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(TabMapActivity.this, FindCityActivity.class);
				startActivityForResult(i, ACTIVITY_FIND);
			}
		});

		centerZoomControls(true);
		
		progress = (ProgressBar) findViewById(R.id.progressBar1);
		updateButtonsVisibilityUI();
		updateProgressVisibilityUI();
		
		// Bind to the tracker service
		getApplicationContext().bindService(new Intent(this, GpsTrackerService.class), mConnection, Context.BIND_AUTO_CREATE);

		// Get previous screen settings
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// On first start the center falls back to the constants above and the zoom to 12.
		// zoomWhenStopped takes that zoom so setZoomLevelUI returns to it while navigation is
		// stopped.
		int lat = settings.getInt(STR_LAT, _GENK_LAT);
		int lon = settings.getInt(STR_LON, _GENK_LON);
		int zoom = settings.getInt(STR_ZOOM, 12);

		GeoPoint p = new GeoPoint(lat, lon);
		centerTo(p);
		zoomTo(zoom);
		zoomWhenStopped = zoom;

		// A saved state then overrides zoomWhenStopped, zoomWhenRunning and ontrack with their
		// saved values.
		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		}

		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.nav_arrow_small);
		// The arrow starts at the restored map center and is moved by onLocationUpdatedUI.
		arrow = new MylocationArrowOverlay(bmp, p);

		mylocToRoute = new MylocationToRouteOverlay();
	
	}

	/**
	 * Finds the first ZoomControls child of the built-in zoom container and sets its gravity to
	 * bottom-center or bottom-right. It expects that child's layout params to be
	 * FrameLayout.LayoutParams, and stops after the first match.
	 */
	private void centerZoomControls(boolean center) {
		ZoomButtonsController zbc = mapView.getZoomButtonsController();
		ViewGroup container = zbc.getContainer();
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			if (child instanceof ZoomControls) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
				lp.gravity = (center ? Gravity.CENTER : Gravity.RIGHT) | Gravity.BOTTOM;
				child.requestLayout();
				break;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the two zoom levels and ontrack are saved; the map center is persisted in onStop
		// instead.
		outState.putInt(SAVE_ZOOM_STOPPED, zoomWhenStopped);
		outState.putInt(SAVE_ZOOM_RUNNING, zoomWhenRunning);
		outState.putBoolean(SAVE_ONTRACK, ontrack);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		restoreInstanceState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Runs from both onCreate and onRestoreInstanceState with the same bundle, which only sets the
	 * same values twice. Missing keys read as 0 and false, as the Bundle getters return.
	 */
	protected void restoreInstanceState(Bundle savedInstanceState) {
		zoomWhenStopped = savedInstanceState.getInt(SAVE_ZOOM_STOPPED);
		zoomWhenRunning = savedInstanceState.getInt(SAVE_ZOOM_RUNNING);
		ontrack = savedInstanceState.getBoolean(SAVE_ONTRACK);
	}

	/**
	 * Prefers the waypoint bounds and falls back to the trackpoint bounds; if neither has
	 * coordinates, the map is left unchanged. The center is the midpoint, for example latitudes
	 * 50000000 and 51000000 give 50500000.
	 */
	protected void zoomToSpan() {

		WayPointList.WaypointBoundaries wbounds = gpsTrackerService.getBicycleTrack().getWaypointBounds();
		TrackPointList.TrackpointBoundaries tbounds = gpsTrackerService.getBicycleTrack().getTrackpointBounds();

		if (wbounds.coordSet) {
			GeoPoint p = new GeoPoint((wbounds.latE6max + wbounds.latE6min) / 2, (wbounds.lonE6max + wbounds.lonE6min) / 2);
			centerTo(p);
			zoomToSpan(wbounds.latE6max, wbounds.latE6min, wbounds.lonE6max, wbounds.lonE6min);
		} else if (tbounds.coordSet) {
			GeoPoint p = new GeoPoint((tbounds.latE6max + tbounds.latE6min) / 2, (tbounds.lonE6max + tbounds.lonE6min) / 2);
			centerTo(p);
			zoomToSpan(tbounds.latE6max, tbounds.latE6min, tbounds.lonE6max, tbounds.lonE6min);
		}
	}

	@Override
	protected void onStop() {
		// Persists center and zoom so the next onCreate can restore the view. commit writes
		// synchronously.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		GeoPoint p = mapView.getMapCenter();
		editor.putInt(STR_LAT, p.getLatitudeE6());
		editor.putInt(STR_LON, p.getLongitudeE6());
		editor.putInt(STR_ZOOM, mapView.getZoomLevel());
		editor.commit();
		super.onStop();
	}

	/**
	 * The fix is converted to microdegrees by scaling by 1E6 and truncating, so 50.96 degrees
	 * becomes 50960000. While navigation runs, the track receives the location-to-route overlay
	 * with the position and the map stays centered on the rider; otherwise that overlay is hidden.
	 * Without a fix, both the overlay and the arrow are hidden.
	 */
	private void onLocationUpdatedUI() {
		if (gpsTrackerService != null) {
			if (gpsTrackerService.getRouteStats().hasLocation()) {

				Location l = gpsTrackerService.getRouteStats().getCurrentLocation();
				GeoPoint g = new GeoPoint((int) (l.getLatitude() * 1E6), (int) (l.getLongitude() * 1E6));
				arrow.setBearing(gpsTrackerService.getRouteStats().getBearing());
				arrow.setPosition(g);
				arrow.show();
	
				if (gpsTrackerService.isRunning()) {
						gpsTrackerService.getBicycleTrack().setTrackStartOverlay(mylocToRoute, g);
					} else {
						mylocToRoute.hide();
					}
			} else {
				mylocToRoute.hide();
				arrow.hide();
			}

			if (gpsTrackerService.isRunning() && gpsTrackerService.getRouteStats().hasLocation()) {
				Location l = gpsTrackerService.getRouteStats().getCurrentLocation();
				GeoPoint g = new GeoPoint((int) (l.getLatitude() * 1E6), (int) (l.getLongitude() * 1E6));
				centerTo(g);
			}
			updateButtonsVisibilityUI();
			mapView.invalidate();
		}
	}

	/**
	 * First restores the zoom kept for the new running state. While running with a next
	 * trackpoint, it centers on the current fix, or on that trackpoint when there is no fix yet.
	 */
	private void onNavigationStatusChangedUI() {
		if (gpsTrackerService != null) {
			setZoomLevelUI();

			if (gpsTrackerService.isRunning()) {
				if (gpsTrackerService.getBicycleTrack().hasNextTrackpoint()) {
					if (gpsTrackerService.getRouteStats().hasLocation()) {
						Location l = gpsTrackerService.getRouteStats().getCurrentLocation();
						GeoPoint g = new GeoPoint((int) (l.getLatitude() * 1E6), (int) (l.getLongitude() * 1E6));
						centerTo(g);
					} else {
						TrackPoint w = gpsTrackerService.getBicycleTrack().getNextTrackPoint();
						GeoPoint g = new GeoPoint((int) (w.getLatitude() * 1E6), (int) (w.getLongitude() * 1E6));
						centerTo(g);
					}
				}
			}

			mapView.invalidate();
			updateButtonsVisibilityUI();
		}
	}

	private void onGpsStatusChangedUI() {
	}

	private void zoomTo(int zoom) {
		MapController ctrl = mapView.getController();
		ctrl.setZoom(zoom);
	}

	private void centerTo(GeoPoint point) {
		MapController ctrl = mapView.getController();
		ctrl.setCenter(point);
	}

	/**
	 * Converts bounds into spans for the controller, for example 51000000 minus 50000000 gives a
	 * latitude span of 1000000 microdegrees, one degree.
	 */
	private void zoomToSpan(int latE6max, int latE6min, int lonE6max, int lonE6min) {
		MapController ctrl = mapView.getController();
		ctrl.zoomToSpan(latE6max - latE6min, lonE6max - lonE6min);
	}

	@Override
	protected void onPause() {
		// Setting the flag ends the polling thread at its next check. Only the navigation listener
		// is removed here; the route and map-data listeners stay installed until onDestroy.
		stopthread.set(true);
		if (gpsTrackerService != null) {
			gpsTrackerService.removeListener(mylistener);
		}
		super.onPause();
	}

	/**
	 * Shared by the polling thread and the mapDataLoaded callback so that their window pushes do
	 * not interleave.
	 */
	private ReentrantLock lock = new ReentrantLock();

	/**
	 * Sends the map view's current span, center and zoom to the map data, then posts a rebuild of
	 * the overlays to the UI thread.
	 */
	private void updateCacheAsync(OsmMapData routelist) {
		lock.lock();
		routelist.setVisibleWindowAsync(mapView.getLatitudeSpan(), mapView.getLongitudeSpan(), mapView.getMapCenter(), mapView.getZoomLevel());
		updateOverlaysAsync();
		lock.unlock();
	}

	@Override
	protected void onResume() {
		// Re-installs the listener that onPause removed and replays its callbacks to pick up
		// changes missed while paused.
		if (gpsTrackerService != null) {
			gpsTrackerService.installListener(mylistener);
			mylistener.onLocationUpdated();
			mylistener.onGpsStatusChanged();
			mylistener.onNavigationStatusChanged();
			mylistener.onWaypointChanged();
			updateProgressVisibilityUI();
		}
		// The field is replaced rather than reset, so a thread from an earlier onResume keeps its
		// own flag, which is already set, and still ends.
		final AtomicBoolean stop = stopthread = new AtomicBoolean(false);
		// Polling thread, one pass per second. In WAIT_UNTIL_READY it reports load progress until
		// map data is read. It then pushes the visible window and switches to CHECK_MAP_PANNING.
		// There the cache is refreshed only when the center or zoom has changed, and it drops back
		// to waiting if the data is no longer read. Every onResume starts a new thread, and
		// onPause ends it by setting its stop flag, also within its sleep.
		Thread t = new Thread(new Runnable() {
			final int WAIT_UNTIL_READY = 1;
			final int CHECK_MAP_PANNING = 2;
			int state = WAIT_UNTIL_READY;

			@Override
			public void run() {

				// Snapshot of the view that CHECK_MAP_PANNING compares against to detect panning
				// or zooming.
				GeoPoint currentMapCenter = mapView.getMapCenter();
				int currentmapZoom = mapView.getZoomLevel();
				while (!stop.get()) {

					switch (state) {
					case (WAIT_UNTIL_READY):
						if (gpsTrackerService != null) {
							OsmMapData osmMapData = gpsTrackerService.getOsmMapData();

							if (osmMapData.mapDataIsRead()) {
								currentMapCenter = mapView.getMapCenter();
								currentmapZoom = mapView.getZoomLevel();
								// While the view reports a zero latitude span, the state does not
								// change and the check is retried on the next pass, so the data
								// never receives an empty window.
								if (mapView.getLatitudeSpan() > 0) {
									updateCacheAsync(osmMapData);
									state = CHECK_MAP_PANNING;
								}
							} else {
								RouteProgress p = osmMapData.getMapLoadProgress();
								setProgressAsync(p.getMax(), p.getValue());
							}
							// Runs on every waiting pass, so the bar is hidden as soon as the data
							// is read.
							updateProgressVisibilityAsync();
						}
						break;
					case (CHECK_MAP_PANNING):
						OsmMapData osmMapData = gpsTrackerService.getOsmMapData();
						
						if (osmMapData.mapDataIsRead()) {
							
							GeoPoint center = mapView.getMapCenter();
							int zoom = mapView.getZoomLevel();
							// The comparison is in whole microdegrees, so any pan, even a single
							// unit, or any zoom change triggers a refresh.
							if (currentMapCenter.getLatitudeE6() != center.getLatitudeE6()
									|| currentMapCenter.getLongitudeE6() != center.getLongitudeE6() || zoom != currentmapZoom) {
								currentMapCenter = center;
								currentmapZoom = zoom;

								updateCacheAsync(osmMapData);
							}
							
							mylistener.onGpsStatusChanged();

						} else {
							state = WAIT_UNTIL_READY;
						}
						
						break;
					}
					
					try {
						// Skips the last sleep once stopped. An interrupt is only printed, and the
						// loop goes on to check the flag.
						if (!stop.get())
							Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

		});
		t.start();
		super.onResume();
	}

	/**
	 * Called after a delete or a successful tap; needs a connected service.
	 */
	private void routeChanged() {
		reportTrackLength();
		storeZoomLevelUI();
		updateOverlaysUI();
		buttonDelete.setEnabled(gpsTrackerService.getBicycleTrack().hasWaypoints());
		buttonSave.setEnabled(gpsTrackerService.getBicycleTrack().hasTrackpoints());
		gpsTrackerService.routeChanged();
	}

	/**
	 * Keeps the zoom for the current state before rebuilding, so a later setZoomLevelUI returns to
	 * what the user last saw.
	 */
	private void updateOverlaysAsync() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				storeZoomLevelUI();
				updateOverlaysUI();
			}
		});
	}

	private void updateButtonVisibilityAsync() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateButtonsVisibilityUI();
			}
		});
	}

	/**
	 * The bar shows only while map data is still being read. INVISIBLE keeps its layout space,
	 * whereas GONE would remove it.
	 */
	private void updateProgressVisibilityUI() {
		if (gpsTrackerService != null) {
			progress.setVisibility(gpsTrackerService.getOsmMapData().mapDataIsRead() ? View.INVISIBLE : View.VISIBLE);
		} else {
			progress.setVisibility(View.INVISIBLE);
		}
	}

	private void updateProgressVisibilityAsync() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateProgressVisibilityUI();
			}
		});
	}

	/**
	 * Called from the polling thread; the values are captured as finals and applied on the UI
	 * thread.
	 */
	private void setProgressAsync(final int max, final int value) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.setMax(max);
				progress.setProgress(value);
			}
		});
	}

	/**
	 * Clears and rebuilds every overlay in a fixed order: file tracks, navigation track,
	 * location-to-route line, map waypoints, route markers, and the arrow last, so it is drawn on
	 * top. The file tracks and map waypoints are chosen for the current zoom level, and the marker
	 * bitmaps are decoded again on each rebuild.
	 */
	private void updateOverlaysUI() {

		OsmMapData osmMapData = gpsTrackerService.getOsmMapData();
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.androidmarker);
		Bitmap bmp_start = BitmapFactory.decodeResource(getResources(), R.drawable.androidmarker_start);
		Bitmap bmp_stop = BitmapFactory.decodeResource(getResources(), R.drawable.androidmarker_stop);

		List<Overlay> overlays = mapView.getOverlays();
		overlays.clear();
		
		osmMapData.addVisibleFileTrackOverlaysUI(overlays, mapView.getZoomLevel());
		gpsTrackerService.getBicycleTrack().addNavigationTrackOverlaysUI(overlays);
		overlays.add(mylocToRoute);
		
		
		osmMapData.addVisibleWaypointOverlaysUI(overlays, bmp, this, mapView.getZoomLevel());
		gpsTrackerService.getBicycleTrack().addWaypointOverlays(overlays, bmp, bmp_start, bmp_stop);
		overlays.add(arrow);
		mapView.invalidate();
	}

	/**
	 * Stores the current map zoom into the field for the current running state.
	 */
	private void storeZoomLevelUI() {
		int zoom = mapView.getZoomLevel();

		if (gpsTrackerService.isRunning()) {
			zoomWhenRunning = zoom;
		} else {
			zoomWhenStopped = zoom;
		}
	}

	/**
	 * Applies the zoom stored by storeZoomLevelUI for the current running state.
	 */
	private void setZoomLevelUI() {
		if (gpsTrackerService.isRunning()) {
			zoomTo(zoomWhenRunning);
		} else {
			zoomTo(zoomWhenStopped);
		}
	}

	/**
	 * The length is in meters judging by the division into km. A toast appears only above 1, for
	 * example 2345 shows " 2.3 km" after the path-length text.
	 */
	private void reportTrackLength() {
		Float length = gpsTrackerService.getBicycleTrack().GetTrackLength();
		if (length > 1) {
			Toast.makeText(this, getString(R.string.PathLength) + String.format(" %3.1f km", length / 1000.0), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Acts only in track edit mode. The map data extends the track and waypoint lists for the
	 * tapped waypoint, and the overlays are rebuilt whether or not that succeeds. On failure an
	 * error toast appears; on success routeChanged follows.
	 */
	@Override
	public void onTap(OsmWaypoint wp) {
		
		if (gpsTrackerService != null && gpsTrackerService.getOsmMapData().isTrackEditMode()) {
			CombinedBicycleTrack route = gpsTrackerService.getBicycleTrack();
		
			TrackPointList tplist = route.getTrackPointList();
			WayPointList wplist = route.getWayPointList();
			
			boolean success = gpsTrackerService.getOsmMapData().onTap(wp, tplist, wplist);
			
			updateOverlaysUI();
			
			if (!success) {
				Toast.makeText(this, getString(R.string.PathError), Toast.LENGTH_SHORT).show();
			} else {
				routeChanged();
			}
		}
	}
	
	/**
	 * Holds one activity result until the service connects.
	 */
	class DeferedActivityParams {
		public int requestCode;
		public int resultCode;
		public Intent data;

		public DeferedActivityParams(int requestCode, int resultCode, Intent data) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
		}
	}
	private DeferedActivityParams deferedActivityResult = null; 

	/**
	 * Without a service, the result is held rather than handled; a second early result replaces
	 * the first.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (gpsTrackerService != null) { 
			handleActivityResult(requestCode, resultCode, data);
		} else {
			deferedActivityResult = new DeferedActivityParams(requestCode, resultCode, data);
		}
		
	}
	
	/**
	 * super.onActivityResult is called here so that held results also reach it when they are
	 * replayed.
	 */
	protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// On OK with data, the route is written as GPX under a unique name in the app's files
		// directory. Its title and length then go into a new database row, and the service gets
		// the row id and is told a route was created. The switch to tab 2 happens for every result
		// code, cancel included.
		case ACTIVITY_CREATE:
			if (resultCode == RESULT_OK) { 
				if (data != null) {
					String name = data.getExtras().getString("title");

					String fileName = "Route" + TimeString.getUniqueString() + ".gpx";
					File outFile = new File(getFilesDir(), fileName);
					gpsTrackerService.getBicycleTrack().saveRouteToGpx(outFile.getPath());

					RouteDatabase mDbHelper = new RouteDatabase(this);
					mDbHelper.open();
					long routeId = mDbHelper.routeTable.createRoute(name, fileName, gpsTrackerService.getBicycleTrack().GetTrackLength());
					mDbHelper.close();
					gpsTrackerService.setRouteId(routeId);
					gpsTrackerService.routeCreated();

					Toast.makeText(this, getString(R.string.EditDone), Toast.LENGTH_SHORT).show();
				}
			}
			StartTabActivity parentA = (StartTabActivity) getParent();
			parentA.getTabHost().setCurrentTab(2); // TODO: avoid hard coding the tab
			break;
			
		// Animates to the chosen place. Missing lat or lon extras read as 0, as Bundle.getFloat
		// returns, and the Location is only used to convert the floats to degrees before scaling
		// them to microdegrees.
		case ACTIVITY_FIND:
			if (resultCode == RESULT_OK) { 
				if (data != null) {
					Bundle extras = data.getExtras();
					
					Float lat = extras.getFloat("lat");
					Float lon = extras.getFloat("lon");
	
					Location l = new Location("");
					l.setLatitude(lat);
					l.setLongitude(lon);
					mapView.getController().animateTo(new GeoPoint((int) (l.getLatitude() * 1E6), (int) (l.getLongitude() * 1E6)));
				}
			}
		}
	}

}
