/*
 * Each @Implements class here replaces Robolectric's default shadow of the framework class it
 * names. A class with no @Implementation methods lets every call run the real framework code.
 * AppHost depends on three of them: ScreenRequests.asker tells it which activity gets a screen's
 * result, GpsStatusListeners carries the satellites it reports, and ChildActivities makes the tab
 * activities it looks up real children whose lifecycle follows the main screen.
 */
package com.rennolix.host;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Instrumentation.ActivityResult;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Window;
import android.widget.TabHost;
import android.widget.ZoomButtonsController;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Host shadows, named in robolectric.properties. Robolectric's own shadows of TabActivity, TabHost
 * and TabSpec fake the tabs: these let the real framework code run, and start each tab's activity
 * as a child of the tab activity, the way LocalActivityManager does on a phone. The others, below,
 * do what a phone does where Robolectric differs.
 */
public class HostShadows {

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Robolectric's own shadow leaves the zoom buttons without their container. */
	@Implements(ZoomButtonsController.class)
	public static class RealZoomButtonsController {
	}

	/**
	 * Android keeps GpsStatus listeners working for apps that target SDK 30, as this one does;
	 * Robolectric refuses them on every SDK above 30. The listeners hear the satellites the host
	 * reports, and getGpsStatus describes them.
	 */
	@Implements(LocationManager.class)
	public static class GpsStatusListeners extends ShadowLocationManager {
		/**
		 * A set, so a listener added twice is kept and told once.
		 */
		private final Set<GpsStatus.Listener> listeners = new HashSet<>();
		/**
		 * Until the host reports satellites, the status lists none.
		 */
		private GnssStatus satellites = new GnssStatus.Builder().build();

		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			// Returns true also for a listener already registered.
			return listeners.add(listener) || true;
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
			listeners.remove(listener);
		}

		@Implementation
		protected GpsStatus getGpsStatus(GpsStatus status) {
			// Builds a new status from the last report and ignores the status passed in.
			return GpsStatus.create(satellites, 0);
		}

		/** Satellites 1 to visible are seen, and 1 to used take part in the fix. */
		void reportSatellites(int visible, int used) {
			GnssStatus.Builder builder = new GnssStatus.Builder();
			for (int i = 1; i <= visible; i++)
				builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, i <= used, false, 0, false, 0);
			satellites = builder.build();
			// Iterates over a copy, so a listener may remove itself while being told.
			for (GpsStatus.Listener listener : new ArrayList<>(listeners))
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		}
	}

	/**
	 * Robolectric's ShadowActivity keeps managed cursors in a list of its own; here Activity's own
	 * code keeps them, so that a restart requeries them as on a phone.
	 */
	@Implements(Activity.class)
	public static class ManagedCursors extends ShadowActivity {
		@RealObject
		Activity activity;

		@Implementation
		protected void startManagingCursor(Cursor cursor) {
			// reflector with @Direct calls Activity's own startManagingCursor, skipping this
			// shadow, so Activity's list is the one that keeps the cursor.
			reflector(ActivityCursors.class, activity).startManagingCursor(cursor);
		}

		@Implementation
		protected void stopManagingCursor(Cursor cursor) {
			reflector(ActivityCursors.class, activity).stopManagingCursor(cursor);
		}
	}

	@ForType(Activity.class)
	interface ActivityCursors {
		@Direct
		void startManagingCursor(Cursor cursor);

		@Direct
		void stopManagingCursor(Cursor cursor);
	}

	/** Remembers the activity that asked for the screen started last, which gets its result. */
	@Implements(Instrumentation.class)
	public static class ScreenRequests extends ShadowInstrumentation {
		/**
		 * Static and overwritten by every start, so AppHost.open reads it right after the request
		 * it belongs to.
		 */
		static Activity asker;

		@Override
		@Implementation
		protected ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target, Intent intent, int requestCode, Bundle options) {
			// target is the activity making the call; for a tab's request it is the tab child,
			// whose parent then routes the result.
			asker = target;
			return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
		}
	}

	/**
	 * The tabs' activities, children of the tab activity. As on a phone, the tab shown is resumed
	 * while the tab activity is, the tab left is paused, and the tab activity's pause, stop, resume
	 * and destroy are handed on to them; a stopped tab is restarted when it is resumed.
	 */
	@Implements(LocalActivityManager.class)
	public static class ChildActivities {
		@RealObject
		LocalActivityManager manager;
		/**
		 * Children by tab id, each created once.
		 */
		private final Map<String, ActivityController<? extends Activity>> children = new HashMap<>();
		/**
		 * Children stopped since they last ran, which must be restarted before their next resume.
		 */
		private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
		private ActivityController<? extends Activity> shown;
		private boolean resumed;

		/** Creates and starts the child once per id, shows it in place of the tab left, and returns its window. */
		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> child = children.get(id);
			if (child == null) {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				child = Robolectric.buildActivity(type, intent);
				// The parent is set before create, so the child sees it in onCreate.
				shadowOf(child.get()).setParent(ReflectionHelpers.getField(manager, "mParent"));
				child.create();
				// mEmbeddedID is the tab id, which AppHost passes as the who of a result so the
				// parent finds this child.
				ReflectionHelpers.setField(Activity.class, child.get(), "mEmbeddedID", id);
				child.start().postCreate(null);
				children.put(id, child);
			}
			// The switch happens only while the tab activity is resumed; otherwise the new child
			// just becomes shown and dispatchResume resumes it later.
			if (child != shown && resumed) {
				if (shown != null)
					shown.pause();
				resume(child);
			}
			shown = child;
			return child.get().getWindow();
		}

		private void resume(ActivityController<? extends Activity> child) {
			if (stopped.remove(child))
				child.restart();
			child.resume();
		}

		@Implementation
		protected Activity getActivity(String id) {
			// null for an id never started.
			return children.containsKey(id) ? children.get(id).get() : null;
		}

		@Implementation
		protected void dispatchResume() {
			resumed = true;
			if (shown != null)
				resume(shown);
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			// Pauses the shown child only if it was resumed, so it is not paused twice.
			if (resumed && shown != null)
				shown.pause();
			resumed = false;
		}

		@Implementation
		protected void dispatchStop() {
			// Set.add returns false for a child already stopped, so each is stopped once until it
			// is restarted.
			for (ActivityController<? extends Activity> child : children.values())
				if (stopped.add(child))
					child.stop();
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			// Stopping first puts each child's stop before its destroy; the map is emptied
			// afterwards.
			dispatchStop();
			for (ActivityController<? extends Activity> child : children.values())
				child.destroy();
			children.clear();
		}
	}
}
