/*
 * Shows one route log entry read from RouteDatabase by the "_id" extra: route title, date and
 * time, distance, duration and average speed. The title comes from a second lookup by route_id and
 * is left blank when that id is -1 or the route row is missing. The map button returns RESULT_OK
 * with COMMAND set to VIEW_ON_MAP. Every value is read in onCreate, after which the cursor and
 * database are closed.
 */
package com.rennolix.activities.log_detail;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rennolix.R;
import com.rennolix.database.RouteDatabase;
import com.rennolix.database.TimeString;

import java.util.Calendar;

public class LogDetailActivity extends Activity
{
	public static final String COMMAND = "command";
	/**
	 * Value sent under COMMAND when the map button finishes the activity.
	 */
	public static final int VIEW_ON_MAP = 2;

	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.log_detail_activity);
		
        Button viewOnMapButton = (Button) findViewById(R.id.button_view_map);
        viewOnMapButton.setOnClickListener(new View.OnClickListener()
        {

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
                intent.putExtra(LogDetailActivity.COMMAND, LogDetailActivity.VIEW_ON_MAP);
                setResult(Activity.RESULT_OK, intent);
                finish();
				
			}
        });
		
		RouteDatabase mDbHelper;
		Cursor routecursor;
		Cursor logdetailcursor;
		long rowId;

		Bundle extras = getIntent().getExtras();
		rowId = extras.getLong("_id");

		mDbHelper=new RouteDatabase(this);
        mDbHelper.open();
		// Read below without moving, so fetchRouteLog must return a cursor already placed on the
		// row.
		logdetailcursor=mDbHelper.routeLogTable.fetchRouteLog(rowId);

        
        TextView route = (TextView) findViewById(R.id.textView_route);
        long routeId = logdetailcursor.getLong(logdetailcursor.getColumnIndexOrThrow("route_id"));
        // A route_id of -1 means no route is linked to this log.
        if (routeId==-1)
        {
        	route.setText("");
        }
        else
        {
	        try 
	        {
		        // An empty cursor for a deleted route throws CursorIndexOutOfBoundsException on
		        // getString; the inner finally closes the cursor before the catch blanks the
		        // title.
		        routecursor=mDbHelper.routeTable.fetchRoute(routeId);
		        try
		        {
		        	String routeName = routecursor.getString( routecursor.getColumnIndex("title"));
		        	route.setText(routeName);
		        }
		        finally
		        {
		        	routecursor.close();
		        }
	        }
	        catch (CursorIndexOutOfBoundsException e)
	        {
	        	route.setText("");
	        }
        	
        }
        
        TextView dateTime = (TextView) findViewById(R.id.textview_datetime);

        long ldatetime = logdetailcursor.getLong( logdetailcursor.getColumnIndex("datetime"));
		dateTime.setText(TimeString.getDateTime(ldatetime));
		
		
        TextView distance = (TextView) findViewById(R.id.textView_distance);
        float fdistance = logdetailcursor.getFloat( logdetailcursor.getColumnIndex("length"));
        // Length is stored in metres, so 12345 shows as "12.3 km".
        distance.setText(String.format("%3.1f km", fdistance/1000.0));

        
        TextView duration = (TextView) findViewById(R.id.textView_duration);
        long lduration = logdetailcursor.getLong( logdetailcursor.getColumnIndex("duration"));
        
        // The duration in milliseconds is added to a time with hour, minute and second zeroed,
        // then read back as clock fields. HOUR_OF_DAY is the 24-hour field, so durations wrap
        // every 24 hours. For example, 5025000 ms shows as 01:23:45.
        Calendar c = Calendar.getInstance();
        
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        
        c.setTimeInMillis(c.getTimeInMillis()+lduration);
        
        int hr = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);
        
        duration.setText(String.format("%02d:%02d:%02d", hr, min, sec));
        // Recomputed from the clock fields rather than the stored value, so only the part below 24
        // hours counts toward the speed.
        int duration_secs = (hr*60 + min)*60 +sec;
        
        TextView average_speed = (TextView) findViewById(R.id.textView_average_speed);
        // Zero seconds would divide by zero, so the speed is left blank.
        if (duration_secs>0)
        {
	        // Metres per second times 3.6 gives km per hour; 10000 m over 3600 s shows "10.0
	        // km/hr".
	        float faverage_speed = (float) ((fdistance/duration_secs)*3.6);
	        average_speed.setText(String.format("%3.1f km/hr", faverage_speed));
        }
        else
        {
        	average_speed.setText("");
        }
        

        // Closed only after every value has been read from the cursors. They are not managed, as a
        // restart would requery them against the closed database.
        logdetailcursor.close();
        mDbHelper.close();
        
		
	}

}
