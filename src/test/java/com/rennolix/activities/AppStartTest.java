/*
 * Robolectric tests of the main screen: tabs, navigation bar, preferences, help, GPS LED, sound
 * check and Back. Each test gets a fresh AppHost from start and closes it in close. Screens
 * started from the menu are built with host.open after clickMenuItem. AppHost.idle lets posted
 * work reach the service and screens before the checks.
 */
package com.rennolix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.ads.AdView;
import com.rennolix.R;
import com.rennolix.activities.help.HelpActivity;
import com.rennolix.activities.preferences.NavPreferencesActivity;
import com.rennolix.activities.tab_pages.TabDashboardActivity;
import com.rennolix.database.RouteDatabase;
import com.rennolix.host.AppHost;
import com.rennolix.subviews.SpeedView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 17 to 20: the main screen, its menu and Back. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Created anew for each test. Gives the main activity, the bound service and the list of beep
	 * players.
	 */
	private AppHost host;

	@Before
	public void start() throws Exception {
		host = new AppHost();
	}

	@After
	public void close() {
		host.close();
	}

	/**
	 * Clicking the item makes the main activity start a screen; host.open then creates that screen
	 * and returns it as the given type.
	 */
	private <T extends Activity> T startFromMenu(int item, Class<T> type) {
		shadowOf((Activity) host.activity).clickMenuItem(item);
		return host.open(type);
	}

	@Test
	public void startShowsTabsNavigationBarAndAppliesPreferences() {
		TabWidget tabs = host.activity.getTabHost().getTabWidget();
		// The order of the labels matters: other tests reach a tab by index, such as 1 for the
		// dashboard.
		String[] labels = { "Map", "Dashboard", "Routes", "Waypoints" };
		assertEquals(4, tabs.getTabCount());
		for (int i = 0; i < 4; i++)
			assertEquals(labels[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.title)).getText().toString());
		Button start = (Button) host.activity.findViewById(R.id.button_navigate);
		assertEquals("Start", start.getText().toString());
		// With no route loaded, Start is disabled and the pause button is not shown.
		assertFalse("no route to navigate yet", start.isEnabled());
		assertFalse(host.activity.findViewById(R.id.button_pause).isShown());
		ImageView led = (ImageView) host.activity.findViewById(R.id.imageView_sats);
		// Red is the LED's state with no satellites; gpsLedShowsTheSatellitesInUse returns it to
		// red the same way.
		assertEquals(R.drawable.red_led, shadowOf(led.getDrawable()).getCreatedFromResId());
		assertTrue(host.activity.findViewById(R.id.adView1) instanceof AdView);
		// the bound service got the preference defaults
		assertTrue(host.service.isLogging());
		// Compared with a tolerance of 0, so the default must reach the route as exactly 300.
		assertEquals(300f, host.service.getBicycleTrack().getBicycleNetworkRoute().getWaypointWarningDistance(), 0);
		assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void preferenceChangesReachServiceAndScreens() {
		// The speed view is fetched up front, and degreePerKm is read by reflection before and
		// after the change. Expect 6.0 with the defaults and 9.0 after MaxSpeed becomes 40.
		SpeedView speed = (SpeedView) host.tab(1, TabDashboardActivity.class).findViewById(R.id.SpeedView);
		assertEquals(6.0, (double) ReflectionHelpers.getField(speed, "degreePerKm"), 0.001);
		PreferenceActivity prefs = startFromMenu(R.id.prefs_item, NavPreferencesActivity.class);

		((ListPreference) prefs.findPreference("MaxSpeed")).setValue("40");
		((ListPreference) prefs.findPreference("SoundOptions")).setValue("Beep");
		// Keys with no ListPreference handling in the test are written straight to the shared
		// preferences; commit stores them at once.
		prefs.getPreferenceManager().getSharedPreferences().edit().putString("warningDistance", "150")
				.putBoolean("keepScreenOn", false).putBoolean("EnableLogging", false).commit();
		// Back finishes the preferences screen. idle then runs the posted work, so the new values
		// reach the service, the dashboard and the window flags before the checks.
		prefs.onBackPressed();
		AppHost.idle();

		assertEquals(9.0, (double) ReflectionHelpers.getField(speed, "degreePerKm"), 0.001);
		assertEquals(150f, host.service.getBicycleTrack().getBicycleNetworkRoute().getWaypointWarningDistance(), 0);
		assertFalse(host.service.isLogging());
		assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// With SoundOptions set to Beep above, the service's sound check adds exactly one player
		// to host.beeps instead of speaking.
		host.service.checkSound();
		assertEquals(1, host.beeps.size());
	}

	@Test
	public void helpShowsHelpPage() {
		HelpActivity help = startFromMenu(R.id.help_item, HelpActivity.class);
		WebView web = (WebView) help.findViewById(R.id.webview);
		// getLastLoadData holds the exact string passed to loadData, so this checks that the whole
		// help resource is loaded unchanged.
		assertEquals(help.getString(R.string.help_page), shadowOf(web).getLastLoadData().data);
	}

	@Test
	public void gpsLedShowsTheSatellitesInUse() throws Exception {
		ImageView led = (ImageView) host.activity.findViewById(R.id.imageView_sats);
		// Six with a second argument of 0 turns the LED yellow, a second argument of 4 turns it
		// green, and 0, 0 turns it back to red. Each call updates the LED at once, with no idle.
		host.satellites(6, 0);
		assertEquals(R.drawable.yellow_led, shadowOf(led.getDrawable()).getCreatedFromResId());
		host.satellites(6, 4);
		assertEquals(R.drawable.green_led, shadowOf(led.getDrawable()).getCreatedFromResId());
		host.satellites(0, 0);
		assertEquals(R.drawable.red_led, shadowOf(led.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void soundCheckSpeaksOrBeepsPerSoundOption() {
		// The default sound option speaks a sentence and plays no beep.
		shadowOf((Activity) host.activity).clickMenuItem(R.id.itemSoundCheck);
		assertEquals("Checking the sound", ShadowToast.getTextOfLatestToast());
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("Please adjust the volume with the volume controls", tts.getLastSpokenText());
		assertTrue(host.beeps.isEmpty());

		// The spoken text is cleared so that the null checks below show the later sound checks
		// said nothing.
		tts.clearLastSpokenText();
		// The option is written without any screen or idle, so the result shows the sound check
		// reads the current preference on each click.
		android.preference.PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putString("SoundOptions", "Beep").commit();
		shadowOf((Activity) host.activity).clickMenuItem(R.id.itemSoundCheck);
		assertNull(tts.getLastSpokenText());
		assertEquals(1, host.beeps.size());
		assertEquals(R.raw.dadi, host.beeps.get(0).getSourceResId());
		// STARTED shows that the player was created from the dadi resource and that start was
		// called on it.
		assertEquals(ShadowMediaPlayer.State.STARTED, host.beeps.get(0).getState());

		android.preference.PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putString("SoundOptions", "None").commit();
		shadowOf((Activity) host.activity).clickMenuItem(R.id.itemSoundCheck);
		assertNull(tts.getLastSpokenText());
		// host.beeps keeps every player from this test, so with None the count stays at the 1 from
		// Beep.
		assertEquals(1, host.beeps.size());
	}

	@Test
	public void backAsksBeforeExitAndYesEndsTheRide() throws Exception {
		// A ride needs a loaded route and a running navigation. The tour is copied in and loaded,
		// and Start is clicked. waitFor then blocks until the service reports it is running,
		// before any fix is sent.
		File tour = AppHost.copyTour(new File(host.activity.getFilesDir(), "Route_tour.gpx"));
		host.service.loadRouteFromGpx(tour.getPath());
		AppHost.idle();
		host.activity.findViewById(R.id.button_navigate).performClick();
		AppHost.waitFor("navigation", () -> host.service.isRunning());
		// Two fixes make a short ride. Its length is checked against distanceBetween of the same
		// points below.
		host.fix(50.9600, 5.4850);
		host.fix(50.9604, 5.4930);
		// The dashboard is taken before exit so that its clock handler can still be inspected
		// after everything is destroyed.
		TabDashboardActivity dashboard = host.tab(1, TabDashboardActivity.class);

		host.activity.onBackPressed();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Do you want to exit?", dialog.getMessage().toString());
		// No keeps both the main activity and navigation running.
		AppHost.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(host.activity.isFinishing());
		assertTrue(host.service.isRunning());

		host.activity.onBackPressed();
		AppHost.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.activity.isDestroyed());
		// No service connection may remain; the check of isRunning below depends on the service
		// having been unbound and destroyed.
		assertTrue(shadowOf(host.activity.getApplication()).getBoundServiceConnections().isEmpty());
		// the screens left nothing behind: no listener on the service, no dashboard clock
		assertTrue(((List<?>) ReflectionHelpers.getField(host.service, "listeners")).isEmpty());
		assertTrue(((List<?>) ReflectionHelpers.getField(host.service, "routeListeners")).isEmpty());
		// The handler must have no pending mUpdateTimeTask; a leftover one would keep posting
		// after the dashboard is gone.
		Handler clock = ReflectionHelpers.getField(dashboard, "mHandler");
		assertFalse(clock.hasCallbacks(ReflectionHelpers.getField(dashboard, "mUpdateTimeTask")));
		// the service was stopped and, with no connection left, destroyed: the ride is logged
		assertFalse(host.service.isRunning());
		RouteDatabase db = new RouteDatabase(host.activity);
		db.open();
		// Log row 1 is the first log written in this test's fresh database, so it is the ride just
		// ended.
		Cursor log = db.routeLogTable.fetchRouteLog(1);
		float length = log.getFloat(log.getColumnIndex("length"));
		String gpx = new String(Files.readAllBytes(new File(host.activity.getFilesDir(), log.getString(log.getColumnIndex("filename"))).toPath()));
		db.close();
		float[] ridden = new float[1];
		Location.distanceBetween(50.9600, 5.4850, 50.9604, 5.4930, ridden);
		// With a tolerance of 1 metre, the logged length must be the straight distance between the
		// two fixes.
		assertEquals(ridden[0], length, 1);
		// The GPX file must end with the closing tag, which shows the log was finished and not
		// left cut off.
		assertTrue(gpx.trim().endsWith("</gpx>"));
		NotificationManager notifications = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// No notification from the ride may be left showing.
		assertEquals(0, shadowOf(notifications).size());
		Location after = new Location(LocationManager.GPS_PROVIDER);
		after.setLatitude(50.9700);
		after.setLongitude(5.4850);
		// A fix sent after the service is gone must not be taken in. The sleep gives any
		// background delivery time before idle, and the current location must still be the last
		// fix, 50.9604, exactly.
		shadowOf((LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(after);
		Thread.sleep(200);
		AppHost.idle();
		assertEquals(50.9604, host.service.getRouteStats().getCurrentLocation().getLatitude(), 0);
	}
}
