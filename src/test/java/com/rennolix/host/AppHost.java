package com.rennolix.host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.rennolix.R;
import com.rennolix.activities.StartTabActivity;
import com.rennolix.osm_fileset_loader.FileSetLoader;
import com.rennolix.services.GpsTrackerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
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
	public final ActivityController<StartTabActivity> controller;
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
		service = Robolectric.buildService(GpsTrackerService.class).create().get();
		service.onStartCommand(new Intent(app, GpsTrackerService.class), 0, 1);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpsTrackerService.class), service.onBind(null));
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		controller = Robolectric.buildActivity(StartTabActivity.class).setup();
		activity = controller.get();
		idle();
	}

	/** The activity of tab 0 (map) to 3 (waypoint list), created when its tab is first shown. */
	public <T extends Activity> T tab(int index, Class<T> type) {
		activity.getTabHost().setCurrentTab(index);
		idle();
		return type.cast(activity.getLocalActivityManager().getActivity(activity.getTabHost().getCurrentTabTag()));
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

	/** Pauses the tab activities, which ends the map tab's polling thread. */
	public void close() {
		for (ActivityController<? extends Activity> child : HostShadows.ChildActivities.started)
			child.pause();
		HostShadows.ChildActivities.started.clear();
	}
}
