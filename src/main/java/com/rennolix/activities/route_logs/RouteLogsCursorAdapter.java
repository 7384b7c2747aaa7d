/*
 * Shows route log rows by reusing the routes adapter. It changes the text for the date and time
 * view and then hands every value to the parent class, so the length formatting still applies.
 */
package com.rennolix.activities.route_logs;

import android.content.Context;
import android.database.Cursor;
import android.widget.TextView;

import com.rennolix.R;
import com.rennolix.activities.tab_pages.RoutesCursorAdapter;
import com.rennolix.database.TimeString;

/**
 * Binds route log rows: the datetime column, in milliseconds, is shown as a date and time, and the
 * length as on the routes list.
 */
public class RouteLogsCursorAdapter extends RoutesCursorAdapter {

	public RouteLogsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	@Override
	public void setViewText(TextView v, String text) {
		// For text1 the text is first parsed as epoch milliseconds and formatted by TimeString. A
		// value that is not a whole number throws NumberFormatException. Other views keep their
		// text and go straight to the parent, where R.id.length is turned into km.
		if (v.getId() == R.id.text1) {
			text = TimeString.getDateTime(Long.parseLong(text));
		}
		super.setViewText(v, text);
	}
}
