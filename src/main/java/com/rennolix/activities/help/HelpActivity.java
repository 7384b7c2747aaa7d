package com.rennolix.activities.help;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.rennolix.R;

/**
 * Shows the help page, an HTML string resource, in a WebView.
 */
public class HelpActivity extends Activity {

	/**
	 * Loads the help_page string resource as an HTML document into the layout's WebView when the
	 * activity is created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);

		// findViewById can only find the WebView after setContentView has inflated the layout;
		// called earlier it returns null, and loadData then throws.
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.loadData(getString(R.string.help_page), "text/html", "utf-8");
	}
}
