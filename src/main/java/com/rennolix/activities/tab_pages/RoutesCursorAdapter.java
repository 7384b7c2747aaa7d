/*
 * A SimpleCursorAdapter that changes how one column is shown: the value bound to R.id.length is
 * turned from metres into kilometres, and every other view gets its text unchanged.
 */
package com.rennolix.activities.tab_pages;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.rennolix.R;

/**
 * Binds route rows. The length column, in metres, is shown in km with one decimal: 12345 shows as
 * "12.3 km".
 */
public class RoutesCursorAdapter extends SimpleCursorAdapter {

	public RoutesCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	@Override
	public void setViewText(TextView v, String text) {
		if (v.getId() == R.id.length) {
			// The value must parse as a number, or NumberFormatException is thrown. 2133 metres
			// gives 2.133, which prints as "2.1 km". The decimal separator follows the default
			// locale.
			text = String.format("%3.1f km", Float.parseFloat(text) / 1000.0);
		}
		super.setViewText(v, text);
	}
}
