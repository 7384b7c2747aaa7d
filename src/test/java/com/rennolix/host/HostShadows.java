package com.rennolix.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.view.Window;
import android.widget.TabHost;
import android.widget.ZoomButtonsController;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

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
	 * Robolectric refuses them on every SDK above 30.
	 */
	@Implements(LocationManager.class)
	public static class GpsStatusListeners extends ShadowLocationManager {
		private final Set<GpsStatus.Listener> listeners = new HashSet<>();

		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return listeners.add(listener) || true;
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
			listeners.remove(listener);
		}
	}

	@Implements(LocalActivityManager.class)
	public static class ChildActivities {
		/** Every child started in this test, so that tearDown can pause them. */
		static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

		@RealObject
		LocalActivityManager manager;
		private final Map<String, Activity> children = new HashMap<>();

		/** Creates, starts and resumes the child once per id, and returns its window. */
		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			Activity child = children.get(id);
			if (child == null) {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
				child = controller.get();
				shadowOf(child).setParent(ReflectionHelpers.getField(manager, "mParent"));
				controller.create().start().postCreate(null).resume();
				children.put(id, child);
				started.add(controller);
			}
			return child.getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return children.get(id);
		}
	}
}
