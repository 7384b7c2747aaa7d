/*
 * Plays the phone's part for each test after starting the app. It keeps the service controller,
 * the main StartTabActivity, a stack of the screens the app asked for over it, and the players
 * made for beeps. The static idle(), which every helper ends with, does three things: it runs the
 * main looper, pops finished screens while handing back their results, and destroys the service
 * once the app has stopped it and nothing is bound. Static helpers reach the live instance through
 * current. A test therefore builds one AppHost, drives it through tab, open, fix, tapRow and the
 * like, and calls close() at the end.
 */
package com.rennolix.host;

import android.app.Activity;
import android.app.Application;
import android.app.ComponentCaller;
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
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import webhost.WebHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part of starting the app, as Android would on a phone: the web-host stand-in,
 * the service started and bound, the speech engine ready, and StartTabActivity launched. It then
 * shows the screens the app asks for and brings back the screens under them as they finish.
 */
public class AppHost {

	/**
	 * One WebHost for the whole JVM, created on first use.
	 */
	private static WebHost webHost;
	/** The app of this test, whose finished screens idle() closes. */
	private static AppHost current;

	public final GpsTrackerService service;
	private final ServiceController<GpsTrackerService> serviceController;
	/** The app has stopped the service; the host has destroyed it. */
	private boolean serviceStopped, serviceDestroyed;
	public final StartTabActivity activity;
	private final ActivityController<StartTabActivity> main;
	/** The screens shown over the main screen, the top one first. */
	private final Deque<Screen> screens = new ArrayDeque<>();
	/** The players the app created, one per beep. */
	public final List<ShadowMediaPlayer> beeps = new ArrayList<>();

	public static WebHost webHost() throws IOException {
		if (webHost == null)
			webHost = new WebHost();
		// useAsProxy runs on every call, not only on creation, so each caller has it set again.
		webHost.useAsProxy();
		return webHost;
	}

	/** Puts the stand-in's map set where the app keeps it, as a first download would. */
	public static void downloadMaps() throws IOException {
		webHost();
		Application app = RuntimeEnvironment.getApplication();
		FileSetLoader.getInstance().setInternal(app, false);
		// Progress is posted to a main-looper handler, so it runs when that looper is idled.
		FileSetLoader.getInstance().downloadAllFiles(new Handler(Looper.getMainLooper()));
	}

	public AppHost() throws IOException {
		webHost();
		Application app = RuntimeEnvironment.getApplication();
		// Gives the beep resource a 300 ms length so ShadowMediaPlayer can play it; every player
		// the app then creates is kept in beeps.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.rennolix/" + R.raw.dadi), new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(shadow));
		// The service is created and started before the main screen exists. Its binder is
		// registered, so the activity's bindService connects to this same instance.
		serviceController = Robolectric.buildService(GpsTrackerService.class).create();
		service = serviceController.get();
		service.onStartCommand(new Intent(app, GpsTrackerService.class), 0, 1);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpsTrackerService.class), service.onBind(null));
		// as on a phone, unbinding does not call onServiceDisconnected
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// The speech engine made last is told it initialised successfully, as a real engine would
		// report.
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// setup takes the main screen through create, start, postCreate and resume.
		main = Robolectric.buildActivity(StartTabActivity.class).setup();
		activity = main.get();
		// current is set before the first idle so that idle can already close screens and end the
		// service for this host.
		current = this;
		idle();
	}

	/** A screen shown over the main screen, with the activity that asked for it and its request code. */
	private static class Screen {
		final ActivityController<? extends Activity> controller;
		final Activity asker;
		final int requestCode;

		Screen(ActivityController<? extends Activity> controller, Activity asker, int requestCode) {
			this.controller = controller;
			this.asker = asker;
			this.requestCode = requestCode;
		}
	}

	/**
	 * The screen now in front, which is the main screen when nothing is stacked over it.
	 */
	private ActivityController<? extends Activity> top() {
		return screens.isEmpty() ? main : screens.peek().controller;
	}

	/**
	 * Shows the screen the app asked for last, as a phone does: the screen under it, and so the tab
	 * shown, is paused and stopped while it shows. Once it finishes, idle() hands its result to the
	 * activity that asked (through the main screen for a tab's request), then restarts and resumes
	 * the screen under it.
	 */
	public <T extends Activity> T open(Class<T> type) {
		// The request is taken from the main activity, which sees tab requests too; taking it
		// consumes it, so each call matches one request.
		IntentForResult asked = shadowOf((Activity) activity).getNextStartedActivityForResult();
		if (asked == null || !asked.intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("the app did not ask for " + type.getSimpleName());
		// Order as on a phone: the screen below is paused, the new one is created and resumed, and
		// only then is the one below stopped.
		ActivityController<? extends Activity> under = top();
		under.pause();
		ActivityController<T> screen = Robolectric.buildActivity(type, asked.intent).setup();
		under.stop();
		// The asker comes from ScreenRequests, which noted the activity whose start call made this
		// request.
		screens.push(new Screen(screen, HostShadows.ScreenRequests.asker, asked.requestCode));
		idle();
		return screen.get();
	}

	/** Closes the finished screens on top, and ends the app once its main screen has finished. */
	private void closeFinishedScreens() {
		// Only finished screens on top are popped; a finished screen under one still showing
		// waits.
		while (!screens.isEmpty() && screens.peek().controller.get().isFinishing()) {
			Screen screen = screens.pop();
			// The finished screen is paused and the one under it restarted. Its result is
			// delivered before that one resumes, so onActivityResult runs before onResume.
			Activity finished = screen.controller.pause().get();
			ActivityController<? extends Activity> under = top();
			under.restart();
			// A negative request code means the screen was started without asking for a result.
			if (screen.requestCode >= 0) {
				// A tab child's result goes through its parent, with the child's mEmbeddedID as
				// the who argument so the parent routes it to the right tab. A screen with no
				// parent gets the result itself.
				Activity parent = screen.asker.getParent();
				String who = parent == null ? null : (String) ReflectionHelpers.getField(screen.asker, "mEmbeddedID");
				ReflectionHelpers.callInstanceMethod(parent == null ? screen.asker : parent, "dispatchActivityResult",
						ClassParameter.from(String.class, who), ClassParameter.from(int.class, screen.requestCode),
						ClassParameter.from(int.class, shadowOf(finished).getResultCode()),
						ClassParameter.from(Intent.class, shadowOf(finished).getResultIntent()),
						ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "ACTIVITY_RESULT"));
			}
			under.resume();
			// The finished screen is stopped and destroyed only after the one under it has
			// resumed.
			screen.controller.stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A finished main screen takes the whole app down, tabs included.
		if (activity.isFinishing() && !activity.isDestroyed()) {
			main.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The user leaves for another app and comes back: the screen on top is stopped, then restarted. */
	public void leaveAndReturn() {
		top().pause().stop();
		top().restart().resume();
		idle();
	}

	/** The activity of tab 0 (map) to 3 (waypoint list), shown by a tap on its tab. */
	public <T extends Activity> T tab(int index, Class<T> type) {
		activity.getTabHost().getTabWidget().getChildTabViewAt(index).performClick();
		idle();
		// The current tab's activity from the tab host's activity manager; a wrong type throws
		// ClassCastException.
		return type.cast(activity.getLocalActivityManager().getActivity(activity.getTabHost().getCurrentTabTag()));
	}

	/** A GPS fix from the phone's location manager, handled once the service has taken it in. */
	public void fix(double lat, double lon) throws InterruptedException {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(60);
		location.setSpeed(5);
		// Stamped with the current wall-clock time and a speed of 5 m/s.
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		// The service takes the location in off the main looper, so this polls until its current
		// location holds both coordinates exactly.
		waitFor("the fix", () -> {
			Location current = service.getRouteStats().getCurrentLocation();
			return current != null && current.getLatitude() == lat && current.getLongitude() == lon;
		});
		settle();
	}

	/** The GPS engine reports the satellites it sees and how many of them it uses in the fix. */
	public void satellites(int visible, int used) throws Exception {
		// The service's location manager is shadowed by GpsStatusListeners, through which
		// satellites are reported.
		HostShadows.GpsStatusListeners gps = Shadow.extract(service.getSystemService(Context.LOCATION_SERVICE));
		gps.reportSatellites(visible, used);
		settle();
	}

	/** Waits until the service has handled what it was handed, then runs what it posted to the screens. */
	private void settle() throws InterruptedException {
		try {
			((ExecutorService) ReflectionHelpers.getField(service, "executor")).submit(() -> { }).get();
		} catch (ExecutionException e) {
			throw new AssertionError(e);
		}
		idle();
	}

	/** Draws the map, as the screen would, and taps it where the node's marker stands. */
	public static void tapNode(MapView map, OsmWaypoint node) {
		// Draws once into a bitmap of the map's size, so the map and its overlays have been
		// through a draw before the projection turns the node into a pixel.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		Point p = map.getProjection().toPixels(node.getLocation(), null);
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y - 2, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 2, 0));
		idle();
	}

	/** Taps a list row as a finger does; a list that is disabled takes no tap. */
	public static void tapRow(ListView list, int position) {
		touchRow(list, position, 0);
	}

	/** Long-presses a list row and picks an item of the context menu that pops up. */
	public static void contextMenu(ListView list, int position, String item) {
		// Holding past tap timeout plus long-press timeout makes the press count as a long press.
		touchRow(list, position, ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout());
		Window window = ((Activity) list.getContext()).getWindow();
		// The window keeps a context-menu helper only while a context menu is open.
		if (ReflectionHelpers.getField(window, "mContextMenuHelper") == null)
			throw new AssertionError("no context menu opened");
		Menu menu = ReflectionHelpers.getField(window, "mContextMenu");
		// Items are matched by title; every match is performed, and if none matches nothing is
		// picked.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(item))
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
		idle();
	}

	private static void touchRow(ListView list, int position, long holdMillis) {
		// Turns the adapter position into a child index; the row must be on screen, or getChildAt
		// returns null.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// The main looper's clock moves on by the hold, so timers the list set on the down run
		// before the up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// Idling for the pressed-state duration lets the list run the click it posts after the up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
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

	/** Runs the main looper, then closes the screens that finished, as a phone does. */
	public static void idle() {
		// Running the looper first lets finish calls posted to it happen before finished screens
		// are looked for.
		shadowOf(Looper.getMainLooper()).idle();
		if (current != null) {
			current.closeFinishedScreens();
			current.endStoppedService();
		}
	}

	/**
	 * As on a phone, a started service that the app has stopped is destroyed once no connection is
	 * bound to it any more.
	 */
	private void endStoppedService() {
		Application app = RuntimeEnvironment.getApplication();
		// Drains all stop requests; once the service has been named, serviceStopped stays true.
		for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; )
			serviceStopped |= stopped.getComponent().getClassName().equals(GpsTrackerService.class.getName());
		// Destroyed once only, and only when no connection is bound any more.
		if (serviceStopped && !serviceDestroyed && shadowOf(app).getBoundServiceConnections().isEmpty()) {
			serviceController.destroy();
			serviceDestroyed = true;
		}
	}

	/** Runs the main looper until the condition holds, for work the app does on other threads. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Gives up after 15 s of wall-clock time, idling and checking every 20 ms. The check
		// follows an idle, so work already posted has run.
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

	/**
	 * Ends the main screen and its tabs, unless a screen over it still shows, and ends the service
	 * unless the host has already destroyed it.
	 */
	public void close() {
		// With a screen still stacked, the main screen is left alone.
		if (screens.isEmpty() && !activity.isDestroyed())
			main.pause().stop().destroy();
		if (!serviceDestroyed)
			serviceController.destroy();
		// Cleared so a later idle() does not reach this host.
		current = null;
	}
}
