/*
 * Dashboard tab that binds to GpsTrackerService and shows live speed, altitude, distance, elapsed
 * time, the current waypoint and track progress. The service calls a navigation listener, and each
 * callback pushes its view refreshes onto the UI thread. The listener is installed on connect and
 * on resume, and removed on pause, disconnect and destroy. A handler refreshes the clock every
 * second, and the MaxSpeed preference picks the speed dial's scale at creation and whenever
 * preferences change. gpsTrackerService stays null until the connection arrives.
 */
package com.rennolix.activities.tab_pages;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.rennolix.R;
import com.rennolix.database.TimeString;
import com.rennolix.route.bicycle_network_routes.BicycleNetworkRoute;
import com.rennolix.services.GpsTrackerService;
import com.rennolix.services.interfaces.GpsTrackerNavigationListener;
import com.rennolix.subviews.SpeedView;
import com.rennolix.subviews.TrackView;

public class TabDashboardActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Created on the main thread, so mUpdateTimeTask runs there and may touch views directly.
	 */
	private Handler mHandler = new Handler();

	/**
	 * MaxSpeed is stored as a string. Only "40" selects the smaller scale; any other value,
	 * including the "60" default for a missing key, selects the larger one.
	 */
	private static final String MAX_SPEED = "MaxSpeed";
	private static final String MAX_SPEED_40 = "40";
	private static final String MAX_SPEED_60 = "60";
	
	private void setWayPoint(String nr) {
		TextView waypointText = (TextView) findViewById(R.id.textView_waypoint);

		waypointText.setText(nr);
	}

	/**
	 * The service reports speed in m/s, and the service's conversion factor turns it into km/h.
	 * With no speed available the dial shows 0 rather than dashes.
	 */
	private void updateSpeed() {
		SpeedView speedView = (SpeedView) findViewById(R.id.SpeedView);
		if (gpsTrackerService.getRouteStats().hasSpeed()) {
			speedView.setSpeed(gpsTrackerService.getRouteStats().getCurrentSpeed() * gpsTrackerService.MS_PER_SEC_TO_KM_PER_HR);
		}
		else {
			speedView.setSpeed(0);
		}

	}

	private void updateAltitude() {
		TextView altitudeText = (TextView) findViewById(R.id.textView_altitude);
		
		if (gpsTrackerService.getRouteStats().hasAltitude()) {
			altitudeText.setText(String.format("%3.0f", gpsTrackerService.getRouteStats().getCurrentAltitude()));
		}
		else {
			altitudeText.setText("---");
		}
	}

	private void updateDistance() {
		TextView distanceText = (TextView) findViewById(R.id.textView_distance);
		
		if (gpsTrackerService.getRouteStats().hasTotalDistance()) {
			// Total distance is in meters and is shown in kilometers with one decimal, e.g. 2500
			// gives "2.5".
			String distanceString = String.format("%3.1f", gpsTrackerService.getRouteStats().getTotalDistance() / 1000.0);
			distanceText.setText(distanceString);
		}
		else {
			distanceText.setText("---");
		}
	}

	private void updateTime() {
		TextView timeText = (TextView) findViewById(R.id.textView_time);

		if (gpsTrackerService.getRouteStats().hasTotalTime()) {
			timeText.setText(TimeString.getTimeValue(gpsTrackerService.getRouteStats().getTimeElapsed()));
		}
		else {
			timeText.setText("--:--");
		}
		
	}

	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected. updateLocation and the
	 * clock task check it, but the other update methods assume it is set.
	 */
	private GpsTrackerService gpsTrackerService = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tab_dashboard);

		// Bound through the application context, so onDestroy unbinds through the same context.
		getApplicationContext().bindService(new Intent(this, GpsTrackerService.class), mConnection, Context.BIND_AUTO_CREATE);
		
		// read preferences
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Registered so a MaxSpeed change made in settings updates the speed scale while this tab
		// exists; onDestroy unregisters it.
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);

		String maxSpeed = sharedPrefs.getString(MAX_SPEED, MAX_SPEED_60);
		SpeedView speedView = (SpeedView) findViewById(R.id.SpeedView);
		// true selects the 40 scale.
		speedView.setMaxSpeed(maxSpeed.equals(MAX_SPEED_40));

		
		// Starts the once-a-second clock refresh. The runnable reposts itself, so the elapsed time
		// advances even without navigation events, until onDestroy removes it.
		mHandler.postDelayed(mUpdateTimeTask, 1000);
	}
	
	@Override 
	public void onBackPressed() {
		// let the hosting tab activity handle back
		getParent().onBackPressed();
	}		

	@Override
	protected void onDestroy() {
	
		// The binding from onCreate is released whether or not a connection has arrived.
		if (gpsTrackerService != null) {
			// Removing the listener before unbinding stops callbacks into a destroyed activity.
			gpsTrackerService.removeListener(mylistener);
		}
		getApplicationContext().unbindService(mConnection);
		mHandler.removeCallbacks(mUpdateTimeTask);
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
	}
	
	/**
	 * Each callback that changes the display wraps its work in runOnUiThread, so views are touched
	 * only on the UI thread whichever thread the service calls from.
	 */
	private GpsTrackerNavigationListener mylistener = new GpsTrackerNavigationListener() {

		public void onLocationUpdated() {
			runOnUiThread(new Runnable() {
				public void run() {
					updateLocation();
				}
			});
		}

		public void onTrack() {
			// do nothing
		}

		@Override
		public void offTrack() {
			// do nothing
		}

		public void onGpsStatusChanged() {
			// do nothing
		}

		// A navigation status change can swap the visible track and waypoint, so those are redrawn
		// together with the clock.
		public void onNavigationStatusChanged() {
			runOnUiThread(new Runnable() {
				public void run() {
					updateTrack();
					updateWaypoint();
					updateTime();
				}
			});
		}
		
		public void onWaypointChanged() {
			runOnUiThread(new Runnable() {
				public void run() {
					updateWaypoint();
				}
			});
		}

	};
	

	private void updateProgress() {
		TrackView trackView = (TrackView) findViewById(R.id.TrackView);

		// Progress is shown only while tracking runs; otherwise the track view is cleared.
		if (gpsTrackerService.isRunning()) {			
			trackView.setProgress(gpsTrackerService.getBicycleTrack().getProgress());
		}
		else {
			trackView.clear();
		}
	}
	
	private void updateWaypoint() {

		String waypointName = gpsTrackerService.getBicycleTrack().getCurrentWpName();
		
		// Compared by reference, so only the exact FINISH and HOME constant objects are shown as
		// dashes; any other string is displayed as the waypoint name.
		if(waypointName == BicycleNetworkRoute.FINISH) {
			setWayPoint("---");
		}
		else if(waypointName == BicycleNetworkRoute.HOME) {
			setWayPoint("---");
		}
		else {
			setWayPoint(waypointName);
		}
	}
	
	/**
	 * This is the one listener-driven refresh that guards against a missing service, because it
	 * can be reached after onServiceDisconnected.
	 */
	private void updateLocation() {
		
		if (gpsTrackerService != null) {
					
			updateProgress();
			updateDistance();
			updateAltitude();
			updateSpeed();
		}
		
	}

	private void updateTrack() {
		TrackView trackView = (TrackView) findViewById(R.id.TrackView);
		trackView.setTrack(gpsTrackerService.getBicycleTrack().getVisibleTrack());
	}

	
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast works only for a binder returned by the in-process service.
			gpsTrackerService = ((GpsTrackerService.LocalBinder) service).getService();
			gpsTrackerService.installListener(mylistener);
			
			// Primes every display right away instead of waiting for the service's next event.
			mylistener.onLocationUpdated();
			mylistener.onNavigationStatusChanged();
			mylistener.onWaypointChanged();
			
			runOnUiThread(new Runnable() {
                public void run() {
                	updateTime();
                }
            });

		}

		// Clears the reference so the null checks elsewhere stop the updates.
		public void onServiceDisconnected(ComponentName className) {
			gpsTrackerService.removeListener(mylistener);
			gpsTrackerService = null;
		}
	};

	@Override
	protected void onPause() {

		// Stops updates while the tab is hidden; onResume reinstalls the listener and redraws
		// everything to cover events missed meanwhile.
		if (gpsTrackerService != null) {
			gpsTrackerService.removeListener(mylistener);
		}

		super.onPause();
	}

	@Override
	protected void onResume() {

		if (gpsTrackerService != null) {
			gpsTrackerService.installListener(mylistener);

			updateLocation();
			updateTrack();
			updateWaypoint();
			updateTime();
		}

		super.onResume();
	}

	/**
	 * Reposts itself every 1000 ms even before the service connects or while paused; only
	 * onDestroy stops it.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if (gpsTrackerService != null) {
				updateTime();
			}
			mHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * Runs for any changed key and simply rereads MaxSpeed each time.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		String maxSpeed = sharedPreferences.getString(MAX_SPEED, MAX_SPEED_60);
		SpeedView speedView = (SpeedView) findViewById(R.id.SpeedView);
		speedView.setMaxSpeed(maxSpeed.equals(MAX_SPEED_40));
		
	}

}
