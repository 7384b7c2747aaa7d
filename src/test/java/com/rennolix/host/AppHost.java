package com.rennolix.host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.maps.MapView;

import com.rennolix.R;
import com.rennolix.activities.StartTabActivity;
import com.rennolix.osm_fileset_loader.FileSetLoader;
import com.rennolix.osm_maps.waypoints.OsmWaypoint;
import com.rennolix.services.GpsTrackerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import webhost.WebHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part of starting the app, as Android would on a phone: the web-host stand-in,
 * the service started and bound, the speech engine ready, and StartTabActivity launched.
 */
public class AppHost {

	private static WebHost webHost;

	public final GpsTrackerService service;
	private final ServiceController<GpsTrackerService> serviceController;
	public final StartTabActivity activity;
	/** The players the app created, one per beep. */
	public final List<ShadowMediaPlayer> beeps = new ArrayList<>();

	public static WebHost webHost() throws IOException {
		if (webHost == null)
			webHost = new WebHost();
		webHost.useAsProxy();
		return webHost;
	}

	/** Puts the stand-in's map set where the app keeps it, as a first download would. */
	public static void downloadMaps() throws IOException {
		webHost();
		Application app = RuntimeEnvironment.getApplication();
		FileSetLoader.getInstance().setInternal(app, false);
		FileSetLoader.getInstance().downloadAllFiles(new Handler(Looper.getMainLooper()));
	}

	public AppHost() throws IOException {
		webHost();
		Application app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.rennolix/" + R.raw.dadi), new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(shadow));
		serviceController = Robolectric.buildService(GpsTrackerService.class).create();
		service = serviceController.get();
		service.onStartCommand(new Intent(app, GpsTrackerService.class), 0, 1);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpsTrackerService.class), service.onBind(null));
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		activity = Robolectric.buildActivity(StartTabActivity.class).setup().get();
		idle();
	}

	/** The activity of tab 0 (map) to 3 (waypoint list), created when its tab is first shown. */
	public <T extends Activity> T tab(int index, Class<T> type) {
		activity.getTabHost().setCurrentTab(index);
		idle();
		return type.cast(activity.getLocalActivityManager().getActivity(activity.getTabHost().getCurrentTabTag()));
	}

	/** A GPS fix from the phone's location manager, handled once the service has taken it in. */
	public void fix(double lat, double lon) throws InterruptedException {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(60);
		location.setSpeed(5);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		waitFor("the fix", () -> {
			Location current = service.getRouteStats().getCurrentLocation();
			return current != null && current.getLatitude() == lat && current.getLongitude() == lon;
		});
	}

	/** Draws the map, as the screen would, and taps it where the node's marker stands. */
	public static void tapNode(MapView map, OsmWaypoint node) {
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		Point p = map.getProjection().toPixels(node.getLocation(), null);
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y - 2, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 2, 0));
		idle();
	}

	/** Long-presses a list row and picks an item of the context menu that opens. */
	public static void contextMenu(ListView list, int position, String item) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.showContextMenuForChild(row);
		idle();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString().equals(item))
				menu.clickOnItem(i);
		idle();
	}

	/** Copies the test route genk-tour.gpx (nodes 12, 27 and 34, and a far waypoint) to a file. */
	public static File copyTour(File target) throws IOException {
		target.getParentFile().mkdirs();
		Files.copy(AppHost.class.getResourceAsStream("/genk-tour.gpx"), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return target;
	}

	/** Clicks a button (AlertDialog.BUTTON_POSITIVE, ...) of the dialog shown last. */
	public static void clickDialogButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work the app does on other threads. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Pauses the tab activities, which ends the map tab's polling thread, and ends the service. */
	public void close() {
		for (ActivityController<? extends Activity> child : HostShadows.ChildActivities.started)
			child.pause();
		HostShadows.ChildActivities.started.clear();
		serviceController.destroy();
	}
}
