/*
 * Runs as a started and bound Android service that takes GPS fixes and satellite status and feeds
 * them to route statistics, a GPX logger and the bicycle track. It relays the track's route events
 * to registered screens and to sound and speech output. onStartCommand registers for location
 * updates. start begins a ride only when the route has trackpoints, and stop or destinationReached
 * end it, writing a route log row to the database when logging was on. Map data is loaded on
 * separate plain threads, outside the executor.
 */
package com.rennolix.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.rennolix.R;
import com.rennolix.activities.StartTabActivity;
import com.rennolix.database.RouteDatabase;
import com.rennolix.database.TimeString;
import com.rennolix.gpx.writer.GpxLogger;
import com.rennolix.osm_maps.OsmMapData;
import com.rennolix.route.CombinedBicycleTrack;
import com.rennolix.route.interfaces.RouteEventInterface;
import com.rennolix.services.interfaces.GpsTrackerNavigationListener;
import com.rennolix.services.interfaces.GpsTrackerRouteListener;
import com.rennolix.sound.Sounder;
import com.rennolix.sound.text_to_speach.WayPointerSpeaker;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Location fixes, GPS status, start, stop, pause, logging changes and waypoint selection are all
 * queued on one single-thread executor. They therefore run one at a time, in arrival order,
 * against the route, statistics and logger.
 */
public class GpsTrackerService extends Service implements GpsStatus.Listener, LocationListener, RouteEventInterface {
	private NotificationManager mNM;
	/**
	 * Converts metres per second to km/h, e.g. 10 m/s × 3.6 = 36 km/h.
	 */
	public final double MS_PER_SEC_TO_KM_PER_HR = 3.6;
	// the executor notifies listeners while screens install and remove them on the UI thread
	private List<GpsTrackerNavigationListener> listeners = new CopyOnWriteArrayList<GpsTrackerNavigationListener>();
	private List<GpsTrackerRouteListener> routeListeners = new CopyOnWriteArrayList<GpsTrackerRouteListener>();
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Set and cleared only by startAsync and stopAsync, which run on the executor.
	 */
	private boolean running = false ;
	/**
	 * volatile so that isPaused callers see the executor's writes.
	 */
	private volatile boolean paused = false ;
	private WayPointerSpeaker waypointSpeaker;
	private GpxLogger logger = new GpxLogger();
	/**
	 * volatile because setLoggingEnabled writes it on the caller's thread while startAsync reads
	 * it on the executor.
	 */
	private volatile boolean loggingEnabled =true;
	/**
	 * Stays -1 until setRouteId; stopLogging stores it with each route log row.
	 */
	private long routeId=-1;
	private LocationManager locationManager;
	//the instance of the bicycle network model 
	private CombinedBicycleTrack combinedBicycleTrack;
	private RouteStatistics routeStats;
	private OsmMapData osmMapData;
	/**
	 * In degrees; a fix is dropped only when both latitude and longitude are within this of zero.
	 */
	private static final double ZERO_COORD = 0.001;
	private ExecutorService executor; 

	private Sounder sounder;

	public RouteStatistics getRouteStats() {
		return routeStats;
	}

	public long getRouteId() {
		return routeId;
	}

	/**
	 * Route listeners are told at once, on the caller's thread, not through the executor.
	 */
	public void setRouteId(long routeId) {
		this.routeId = routeId;
		for (GpsTrackerRouteListener listener : routeListeners) {
			listener.onRouteIdChanged();
		}
	}

	/**
	 * Bound clients in the same process call getService to use the service object directly.
	 */
	public class LocalBinder extends Binder {
		public GpsTrackerService getService() {
			return GpsTrackerService.this;
		}
	}	

	@Override
	public void onCreate() {
		// Created first, so that every later submission has an executor to go to.
		executor = Executors.newSingleThreadExecutor();
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		combinedBicycleTrack = new CombinedBicycleTrack(this);
		routeStats = new RouteStatistics();
		osmMapData = new OsmMapData();
		sounder = new Sounder(this);
		waypointSpeaker = new WayPointerSpeaker(this);
	}

	/**
	 * Runs on its own thread, not the executor, so map loading can overlap with fix processing.
	 */
	public void loadMaps(){
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				osmMapData.loadMaps(GpsTrackerService.this);			
			}});
		t.start();	
	}

	public void reloadMaps(){
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				// The old data is closed, then passed to the constructor of its replacement.
				// getOsmMapData may return either instance while this thread runs.
				osmMapData.close();
				osmMapData= new OsmMapData(osmMapData);
				osmMapData.loadMaps(GpsTrackerService.this);			
			}});
		t.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// startLocationManager keeps this manager in the field that close later uses; START_STICKY
		// asks the system to recreate the service if it is killed.
		LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
		startLocationManager(locationManager);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Queued behind the fixes still waiting, and awaited, so the ride ends after them.
		stop(true);
		// shutdown lets queued tasks run but rejects new ones, which the submitting methods catch.
		// The wait is capped at 10 seconds, and an interruption ends it early.
		executor.shutdown();
		try {
			executor.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		// close unregisters the location and status listeners only after the queue has drained or
		// the wait has ended.
		close();
		mNM.cancel(R.string.local_service_started);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Both the started and stopped messages use one notification id, so each replaces the other,
	 * and onDestroy cancels whichever one is showing.
	 */
	private void showNotification(int str) {
		CharSequence text = getText(str);
		Notification notification = new Notification(R.drawable.stat_sample, text,
				System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, StartTabActivity.class), 0);
		notification.setLatestEventInfo(this, getText(R.string.local_service_label),
				text, contentIntent);
		mNM.notify(R.string.local_service_started, notification);
	}

	public boolean isLogging() {
		return loggingEnabled;
	}

	/**
	 * While running, the logger is started or stopped on the executor, between fixes. Otherwise
	 * only the flag is stored, and startAsync applies it on the next start.
	 */
	public void setLoggingEnabled(final boolean loggingEnabled) {
		this.loggingEnabled=loggingEnabled;
		try {
			executor.submit(new Runnable(){
				@Override
				public void run() {
					// The logger's own state is checked as well as the flag, so repeated calls
					// with the same value change nothing.
					if (running){
						if (!loggingEnabled) {
							if (logger.isLogging()) {
								stopLogging();
							}
						} else {
							if (!logger.isLogging()) {
								startLogging();
							}
						}
					}
				}});
		} catch (RejectedExecutionException e){}
	}



	private void startLogging() {		
		// The file goes in the app's private files directory, as "log", a unique string and
		// ".gpx".
		logger.start(new File(getFilesDir(), 
		    "log" + TimeString.getUniqueString() + ".gpx"));
	}

	private void stopLogging() {
		// The name is read before logger.stop. The row takes its time from routeStats, whose
		// getTimeElapsed returns 0 once routeStats.stop has run.
		String logname = logger.getName();
		if (logger.isLogging()) {
			RouteDatabase mDbHelper =new RouteDatabase(this);
			mDbHelper.open();
			mDbHelper.routeLogTable.createRouteLog(routeId, logname,
				routeStats.getTimeElapsed(), routeStats.getStartRouteTime(),
				(float) routeStats.getTotalDistance());
			mDbHelper.close();
		}
		logger.stop();
	}

	public boolean isRunning() {
		return running;
	}

	public void setSound(boolean en) {
		sounder.setEnabled(en);
	}

	public void setSpeach(boolean en) {
		waypointSpeaker.setEnabled(en);
	}

	public OsmMapData getOsmMapData() {
		return osmMapData;
	}

	public void installListener(GpsTrackerNavigationListener listener) {
		// The duplicate check means a listener installed twice is notified once. Copy-on-write
		// lists let the executor loop over a snapshot while screens add or remove entries.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(GpsTrackerNavigationListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	public void installRouteListener(GpsTrackerRouteListener myRouteListener) {
		if (!routeListeners.contains(myRouteListener)) {
			routeListeners.add(myRouteListener);
		}
	}

	public void removeRouteListener(GpsTrackerRouteListener myRouteListener) {
		if (routeListeners.contains(myRouteListener)) {
			routeListeners.remove(myRouteListener);
		}
	}

	private void notifyListenerLocationUpdated() {
		// Each notify method calls listeners on the thread that invokes it; for queued tasks that
		// is the executor thread.
		for (GpsTrackerNavigationListener listener : listeners) {
			listener.onLocationUpdated();
		}
	}

	private void notifyListenerGpsStatusChanged() {
		for (GpsTrackerNavigationListener listener : listeners) {
			listener.onGpsStatusChanged();
		}
	}

	private void notifyListenerNavigationStatusChanged() {
		for (GpsTrackerNavigationListener listener : listeners) {
			listener.onNavigationStatusChanged();
		}
	}

	private void notifyListenerOnTrack() {
		for (GpsTrackerNavigationListener listener : listeners) {
			listener.onTrack();
		}
	}

	private void notifyListenerWaypointChanged() {
		for (GpsTrackerNavigationListener listener : listeners) {
			listener.onWaypointChanged();
		}
	}

	private void notifyListenerOffTrack() {
		for (GpsTrackerNavigationListener listener : listeners) {
			listener.offTrack();
		}
	}

	private void notifyListenerRouteLoaded() {
		for (GpsTrackerRouteListener listener : routeListeners) {
			listener.onRouteLoaded();
		}
	}

	private void notifyListenerRouteChanged() {
		for (GpsTrackerRouteListener listener : routeListeners) {
			listener.onRouteChanged();
		}
	}

	private void notifyListenerRouteCreated() {
		for (GpsTrackerRouteListener listener : routeListeners) {
			listener.onRouteCreated();
		}
	}

	private void notifyListenerRouteToNetworkFound() {
		for (GpsTrackerRouteListener listener : routeListeners) {
			listener.onRouteToNetworkFound();
		}
	}



	private void makeSound() {
		sounder.play();
	}

	private void navigationStarted() {
		makeSound();
		waypointSpeaker.startNavigation();
	}

	private void navigationStopped() {
		makeSound();
		waypointSpeaker.stopNavigation();
	}

	private void processLocationAsync(Location location){

		// sometimes we get 0,0 coordinates from a failed location fix,
		// exclude all locations with both coordinates near zero
		if (Math.abs(location.getLatitude()) < ZERO_COORD && 
		    Math.abs(location.getLongitude()) < ZERO_COORD) {
			return;
		}
		
		// While paused, fixes are not logged, but speed, altitude, bearing and the distance total
		// still update, and listeners are still told.
		if (!paused) logger.writeGps(location);	
		if (location.hasSpeed()) routeStats.setSpeed(location.getSpeed());
		if (location.hasAltitude()) routeStats.setAltitude(location.getAltitude());
		if (location.hasBearing()) routeStats.setBearing(location.getBearing());
		// Statistics take the fix before the route acts on it, so a ride that ends here is logged
		// with its last stretch, and before listeners are notified so they read the new fix.
		routeStats.setCurrentLocation(location);	
		// The track sees a fix only while a ride is running and not paused.
		if (running) if (!paused ) combinedBicycleTrack.onLocationChanged(location);	
		notifyListenerLocationUpdated();
	}

	private void startLocationManager(LocationManager locationManager){
		this.locationManager=locationManager;
		// Zero time and zero distance ask for every fix the provider delivers.
		locationManager.requestLocationUpdates(
			LocationManager.GPS_PROVIDER, 
			// Minimum time interval for notifications, 
			// in milliseconds. This field is only used as a hint 
			// to conserve power, and actual time between location 
			// updates may be greater or lesser than this value.
			0,
			// Minimum distance interval for notifications, 
			// in meters. This field is only used as a hint 
			// to conserve power, and actual distance between 
			// location updates may be greater or lesser than 
			// this value.
			0, 
			// the class whose onLocationChanged(Location) method
			// will be called for each location update
			this);

		locationManager.addGpsStatusListener(this);
	}

	private void close(){
		// Null when onStartCommand never ran, so there is nothing to unregister.
		if (locationManager!=null){
			locationManager.removeGpsStatusListener(this);
			locationManager.removeUpdates(this);	  
		}
		waypointSpeaker.close();
		osmMapData.close();
	}

	public void start() {
		try{
			executor.submit(new Runnable(){
				@Override
				public void run() {
					startAsync();
				}});
		} catch (RejectedExecutionException e){}
	}

	private void startAsync(){
		if (!running ){
			// A start is ignored, with no sound or notification, when a ride is already running or
			// the route has no trackpoints.
			if (combinedBicycleTrack.getBicycleNetworkRoute().hasTrackpoints()){
				running = true;
				paused = false;
				combinedBicycleTrack.start();
				// Resets the distance and the clocks, so the elapsed time and distance count from
				// this start.
				routeStats.start();
				if (loggingEnabled){
					startLogging();
					// The notification appears only when a log file was opened.
					showNotification(R.string.local_service_started);
				}
				notifyListenerNavigationStatusChanged();
				navigationStarted();
			}
		}
	}


	public void stop(final boolean abort) {
		executor.submit(new Runnable(){
			@Override
			public void run() {
				stopAsync(abort);
			}});
	}

	private void stopAsync(boolean abort){
		if (running){
			// The log is recorded before routeStats.stop, so the stored elapsed time is still the
			// running value.
			if (logger.isLogging()){
				stopLogging();
				showNotification(R.string.local_service_stopped);

			}
			running = false;
			combinedBicycleTrack.stop();
			routeStats.stop();
			// Only an abort plays the stop sound and speech; destinationReached passes false after
			// making its own announcement.
			if (abort) navigationStopped();
			notifyListenerNavigationStatusChanged();
		}
	}

	@Override
	public void onGpsStatusChanged(final int event) {
		executor.submit(new Runnable(){
			@Override
			public void run() {
				onGpsStatusChangedAsync(event);
			}});
	}	

	private void onGpsStatusChangedAsync(final int event) {
		// The event value is not consulted; each status event recounts satellites. For example, 9
		// visible with 5 used gives setGpsCount(5, 9).
		if (locationManager != null) {
			int countUsed = 0;
			int countVisible = 0;
			final GpsStatus stat = locationManager.getGpsStatus(null);
			for (final GpsSatellite sat : stat.getSatellites()) {
				countVisible++;
				if (sat.usedInFix()) {
					countUsed++;
				}
			}
			routeStats.setGpsCount(countUsed, countVisible);
			notifyListenerGpsStatusChanged();
		}
	}

	@Override
	public void onLocationChanged(final Location location) {	
		try{
			// Each fix is queued, so fixes reach processLocationAsync one at a time and in order.
			executor.submit(new Runnable(){
				@Override
				public void run() {
					processLocationAsync(location);
				}});
		} catch (RejectedExecutionException e){}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public boolean isPaused() {
		return paused;
	}

	public void pauseOn() {
		try {
			// Queued, so the pause takes effect between two fixes rather than in the middle of
			// one.
			executor.submit(new Runnable(){
				@Override
				public void run() {
					paused=true;
					routeStats.pauseOn();
					notifyListenerNavigationStatusChanged();
				}});
		} catch (RejectedExecutionException e){}
	}

	public void pauseOff() {
		try {
			executor.submit(new Runnable(){
				@Override
				public void run() {
					paused=false;
					routeStats.pauseOff();
					notifyListenerNavigationStatusChanged();
				}});
		} catch (RejectedExecutionException e){}
	}

	public void checkSound() {
		// Speech takes precedence over the beep, and nothing plays when both are disabled.
		if (waypointSpeaker.isEnabled()) {
			waypointSpeaker.soundCheck();
		} else if (sounder.isEnabled()) {
			sounder.play();
		}
	}

	@Override
	public void waypointChanged() {
		makeSound();
		// The name spoken is the track's next waypoint.
		waypointSpeaker.speakWaypoint(combinedBicycleTrack.getNextWaypointName());
		notifyListenerWaypointChanged();
	}

	@Override
	public void offtrack(Location newLocation) {
		waypointSpeaker.offTrack();
		notifyListenerOffTrack();
	}

	@Override
	public void ontrack(Location newLocation) {
		waypointSpeaker.onTrack();
		notifyListenerOnTrack();
	}

	@Override
	public void destinationReached(Location newLocation) {
		makeSound();
		waypointSpeaker.destinationReached();
		notifyListenerWaypointChanged();
		// Calls stopAsync directly instead of queuing it, so the ride has ended by the time this
		// returns.
		stopAsync(false);
	}

	@Override
	public void routeToNetworkFound() {
		notifyListenerRouteToNetworkFound();
	}

	@Override
	public void routeLoaded() {
		notifyListenerRouteLoaded();		
	}

	public CombinedBicycleTrack getBicycleTrack() {
		return combinedBicycleTrack;
	}

	public void newRoute() {
		// The current track is replaced with one that keeps its warning distance.
		combinedBicycleTrack = newTrack();	
	}

	public void loadRouteFromGpx(String fileName){
		combinedBicycleTrack = newTrack();
		combinedBicycleTrack.loadRouteFromGpx(fileName);
	}

	/**
	 * The new track keeps the warning distance that the preferences gave the track before it.
	 */
	private CombinedBicycleTrack newTrack() {
		// Read from the current track, which onCreate has already created.
		float distance = combinedBicycleTrack.getBicycleNetworkRoute().getWaypointWarningDistance();
		CombinedBicycleTrack track = new CombinedBicycleTrack(this);
		track.setWaypointWarningDistance(distance);
		return track;
	}

	public void routeChanged() {
		notifyListenerRouteChanged();		
	}

	public void routeCreated() {
		notifyListenerRouteCreated();		
	}

	public void selectWayPoint(final long id) {
		try {
			executor.submit(new Runnable(){
				@Override
				public void run() {
					// Queued, so the waypoint change cannot interleave with a fix that the track
					// is processing.
					combinedBicycleTrack.setFirstWayPoint(id);
					notifyListenerWaypointChanged();
				}});
		} catch (RejectedExecutionException e){}	
	}
}
