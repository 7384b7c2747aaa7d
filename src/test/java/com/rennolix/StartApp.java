/*
 * Starts the app in Robolectric with native graphics and prints the tab titles, the state of two
 * buttons, the GPS LED drawable and any activity the app asked to start. It then draws the window
 * into target/start-screen.png and, if an activity was requested, opens it on top. It reports
 * state instead of asserting it, so it only fails when a step throws.
 */
package com.rennolix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.rennolix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric as a phone would start it, prints what the screen
 * shows and writes it to target/start-screen.png, then shows the screen the app asked for, if any.
 * Run with mvn -B test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		TabWidget tabs = host.activity.getTabHost().getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++)
			System.out.println("tab " + i + ": " + ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.title)).getText());
		for (int id : new int[] { R.id.button_navigate, R.id.button_pause }) {
			Button button = (Button) host.activity.findViewById(id);
			// A button is only marked as hidden when its visibility is not VISIBLE; both INVISIBLE
			// and GONE print ", hidden".
			System.out.println("button \"" + button.getText() + "\": " + (button.isEnabled() ? "enabled" : "disabled")
					+ (button.getVisibility() == View.VISIBLE ? "" : ", hidden"));
		}
		ImageView led = (ImageView) host.activity.findViewById(R.id.imageView_sats);
		// getCreatedFromResId gives the resource the drawable came from, or 0 when it came from
		// none. getResourceName prints "none" for 0.
		System.out.println("GPS LED: " + getResourceName(host, shadowOf(led.getDrawable()).getCreatedFromResId()));
		// peekNextStartedActivity reads the next started intent without removing it from the
		// queue.
		Intent started = shadowOf((Activity) host.activity).peekNextStartedActivity();
		System.out.println("asked to start: " + (started == null ? "nothing" : started.getComponent().getClassName()));

		View screen = host.activity.getWindow().getDecorView();
		// The bitmap takes the size of the laid-out decor view. With NATIVE graphics mode the draw
		// call produces real pixels, so the PNG shows the screen.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, which under Maven is the
		// module directory, so the file lands in target.
		File png = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + png.getAbsolutePath());
		if (started != null) {
			// The started intent's component class is loaded and opened through the host, so the
			// screen that was asked for is actually created.
			Activity shown = host.open(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class));
			System.out.println("shown over it: " + shown.getClass().getSimpleName());
		}
		host.close();
	}

	private static String getResourceName(AppHost host, int id) {
		return id == 0 ? "none" : host.activity.getResources().getResourceEntryName(id);
	}
}
