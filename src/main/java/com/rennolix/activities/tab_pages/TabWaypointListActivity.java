/*
 * Shows the waypoints of the route loaded in the bound GpsTrackerService as a list and highlights
 * the next waypoint. onCreate binds the service, and the list is only filled once the connection
 * arrives, because fillAdapter and displayName read the service without a null check. After
 * connecting, registered listeners rebuild the adapter when the route changes, redraw rows when a
 * waypoint changes, and refresh the route-name header. A long press on a row offers a single menu
 * item that asks the service to select that waypoint. onDestroy removes both listeners and
 * releases the binding.
 */
package com.rennolix.activities.tab_pages;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennolix.R;
import com.rennolix.database.RouteDatabase;
import com.rennolix.database.RouteTable;
import com.rennolix.route.waypoints.WayPoint;
import com.rennolix.services.GpsTrackerService;
import com.rennolix.services.interfaces.GpsTrackerNavigationListener;
import com.rennolix.services.interfaces.GpsTrackerRouteListener;

import java.util.ArrayList;

public class TabWaypointListActivity extends ListActivity {

    /**
     * Null until the first connection, so onResume can run before any adapter exists;
     * onWaypointChangedUI checks for that.
     */
    private WayPointAdapter m_adapter;
    /**
     * Item id added in onCreateContextMenu and matched in onContextItemSelected.
     */
    private static final int SELECT_ID = 2;
    /**
     * Stays null until onServiceConnected, which is why selectWaypoint, getView and onDestroy test
     * it before use.
     */
    private GpsTrackerService gpsTrackerService = null;

    // Create and hold object of GpsTrackerService
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast assumes the binder is the service's own LocalBinder.
            gpsTrackerService = ((GpsTrackerService.LocalBinder) binder)
                    .getService();

            // Register callbacks
            gpsTrackerService.installListener(mylistener);
            // Route events rebuild the adapter or rename the header through routeChanged,
            // routeReloaded and displayName.
            gpsTrackerService.installRouteListener(myRouteListener);

            // The service is only available once connected, so the view is
            // filled here
            TabWaypointListActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // Both calls dereference gpsTrackerService, so they are made here rather than
                    // in onCreate.
                    displayName();
                    fillAdapter();
                }
            });
        }

        public void onServiceDisconnected(ComponentName className) {
            // nothing to do
        }
    };

    // Listener for position related events (only waypoint changes are used)
    private GpsTrackerNavigationListener mylistener = new GpsTrackerNavigationListener() {

        public void onWaypointChanged() {
            // waypoint changed, refresh list
            TabWaypointListActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    onWaypointChangedUI();
                }
            });
        }

        public void onLocationUpdated() {
            // ignore, only used for waypoint
        }

        public void onTrack() {
            // ignore, only used for waypoint
        }

        public void offTrack() {
            // ignore, only used for waypoint
        }

        public void onGpsStatusChanged() {
            // ignore, only used for waypoint
        }

        public void onNavigationStatusChanged() {
            // ignore, only used for waypoint
        }
    };

    // Route listener
    private GpsTrackerRouteListener myRouteListener = new GpsTrackerRouteListener() {

        public void onRouteToNetworkFound() {
            // ignored
        }

        // Only the header text depends on the route id, so the list is left as it is.
        public void onRouteIdChanged() {
            displayName();
        }

        public void onRouteChanged() {
            routeChanged();
        }

        public void onRouteLoaded() {
            routeReloaded();
        }

        public void onRouteCreated() {
            // ignored

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows so the next-waypoint highlight and the visited marks reflect any
        // changes made while the tab was hidden; before the first connection this does nothing.
        onWaypointChangedUI();
    }

    private void onWaypointChangedUI() {
        if (m_adapter != null) {
            m_adapter.notifyDataSetChanged();
        }
    }

    protected void routeChanged() {
        fillAdapter();
    }

    private void fillAdapter() {
        // A new adapter is built, not just notified, so the drive points of a newly loaded or
        // changed route replace the old list.
        m_adapter = new WayPointAdapter(this, R.layout.waypoints_list_row,
                gpsTrackerService.getBicycleTrack().getDrivePoints());
        setListAdapter(m_adapter);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_waypointlist);

        // A long press on a row then opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());

        // Bind service
        getApplicationContext()
                .bindService(new Intent(this, GpsTrackerService.class),
                        mConnection, Context.BIND_AUTO_CREATE);
    }

    protected void routeReloaded() {
        fillAdapter();
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the hosting parent activity, which decides what leaving the tab does.
        getParent().onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The binding is released also when the activity is destroyed before it connected. It
        // was made on the application context, so it is released on that same context.
        if (gpsTrackerService != null) {
            gpsTrackerService.removeListener(mylistener);
            gpsTrackerService.removeRouteListener(myRouteListener);
        }
        getApplicationContext().unbindService(mConnection);

        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, SELECT_ID, 0, R.string.Select_waypoint);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
        case SELECT_ID:
            selectWaypoint(item);
            ret = true;
            break;

        default:
            // Ids this activity did not add are left to the default handling.
            return super.onContextItemSelected(item);
        }

        return ret;
    }

    private void selectWaypoint(MenuItem item) {
        // For an ArrayAdapter the row id equals the row position, so info.id is the waypoint's
        // index in the list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        if (gpsTrackerService != null) {
            // While the service is running a selection is refused and only a toast is shown.
            if (gpsTrackerService.isRunning()) {
                Toast.makeText(this, getString(R.string.Change_waypoint),
                        Toast.LENGTH_LONG).show();
            } else {
                gpsTrackerService.selectWayPoint(info.id);
            }
        }
    }

    private void displayName() {
        // The database is opened for this one lookup and closed again at the end of the method.
        RouteDatabase mDbHelper = new RouteDatabase(this);
        mDbHelper.open();

        TextView name = (TextView) findViewById(R.id.textView_route_name);
        Long routeId = gpsTrackerService.getRouteId();

        // A route id of -1 means the route has no row in the routes table, so a fixed label is
        // shown instead of a title.
        if (routeId == -1) {
            name.setText(getString(R.string.temporary_route));
        } else {
            try {
                // fetchRoute leaves the cursor on its first row; if no row matches, getString
                // throws CursorIndexOutOfBoundsException and the header is cleared instead.
                Cursor routeCursor = mDbHelper.routeTable.fetchRoute(routeId);
                String routeName = routeCursor.getString(routeCursor
                        .getColumnIndex(RouteTable.KEY_TITLE));
                // Closed here, with its database below: a managed cursor would be requeried
                // on the next restart, when its database is closed.
                routeCursor.close();

                name.setText(routeName);
            } catch (CursorIndexOutOfBoundsException e) {
                name.setText("");
            }
        }

        mDbHelper.close();
    }

    private class WayPointAdapter extends ArrayAdapter<WayPoint> {

        /**
         * The same list handed to the superclass; getView reads it by position.
         */
        private ArrayList<WayPoint> items;

        public WayPointAdapter(Context context, int textViewResourceId,
                ArrayList<WayPoint> items) {
            super(context, textViewResourceId, items);
            this.items = items;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Only a row that is not being recycled is inflated; a recycled row keeps its old
            // contents until the fields below overwrite them.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.waypoints_list_row, null);
            }
            WayPoint wayPoint = items.get(position);
            if (wayPoint != null) {
                TextView tt = (TextView) v.findViewById(R.id.toptext);
                TextView bt = (TextView) v.findViewById(R.id.bottomtext);
                LinearLayout rl = (LinearLayout) v
                        .findViewById(R.id.rowlayout);

                int nextPos;
                // The row at the track's next-waypoint index gets an opaque blue background and
                // every other row a transparent one. Both branches must set the colour, or a
                // recycled row would keep an old highlight.
                if (gpsTrackerService != null) {
                    nextPos = gpsTrackerService.getBicycleTrack()
                            .getNextWaypointIndex();
                    if (position == nextPos) {
                        rl.setBackgroundColor(0xFF0000FF);
                    } else {
                        rl.setBackgroundColor(0x00000000);
                    }
                } else {
                    rl.setBackgroundColor(0x00000000);
                }

                if (wayPoint.isDistanceSet()) {
                    String dist;
                    double distance = wayPoint.getDistance();
                    // For example, 850.4 is shown as "850 m" and 1530 as "1.5 km". String.format
                    // uses the default locale, so the decimal separator can differ.
                    if (distance < 1000) {
                        dist = String.format("%3.0f m", distance);
                    } else {
                        dist = String.format("%3.1f km", distance / 1000);
                    }

                    bt.setText(dist);
                } else {
                    bt.setText("");
                }

                tt.setText(wayPoint.getName());

                ImageView image = (ImageView) v
                        .findViewById(R.id.imageView_Check);

                // A visited waypoint gets the normal checkbox and an unvisited one the grey
                // checkbox.
                if (wayPoint.isVisited()) {
                    image.setImageResource(R.drawable.checkbox);
                } else {
                    image.setImageResource(R.drawable.checkbox_gray);
                }
            }
            return v;
        }

    }
}
