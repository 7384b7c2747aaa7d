/*
 * Route list tab: shows the routes stored in RouteDatabase, and lets the user create a route on
 * the map, import a GPX file, load a route, rename it or delete it. It binds to GpsTrackerService,
 * whose edit-mode, route and navigation listeners keep the add button and list disabled while
 * tracking runs or a track is being edited. A rename goes through RouteEditActivity, with the row
 * id kept in mRowId (also saved across recreation) until the result returns. Loading or importing
 * a route hands the GPX path to the service and switches the parent tab host to tab 0.
 */
package com.rennolix.activities.tab_pages;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.rennolix.R;
import com.rennolix.activities.StartTabActivity;
import com.rennolix.activities.open_save.FileOpenActivity;
import com.rennolix.database.FileCopier;
import com.rennolix.database.RouteDatabase;
import com.rennolix.database.TimeString;
import com.rennolix.osm_maps.interfaces.OsmMapDataListener;
import com.rennolix.services.GpsTrackerService;
import com.rennolix.services.interfaces.GpsTrackerNavigationListener;
import com.rennolix.services.interfaces.GpsTrackerRouteListener;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class TabRoutesActivity extends ListActivity {

	/**
	 * Context menu item ids, matched in onContextItemSelected.
	 */
	private static final int DELETE_ID = 2;
	private static final int CHANGE_ID = 3;

	/**
	 * Request codes that tell the two kinds of result apart in onActivityResult.
	 */
	private static final int ACTIVITY_IMPORT = 0;
	private static final int ACTIVITY_EDIT = 1;

	private RouteDatabase mDbHelper;

    private GpsTrackerService gpsTrackerService = null;
    
	/**
	 * On connect, all three listeners are registered, then the buttons are set from the current
	 * run and edit state.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			gpsTrackerService = ((GpsTrackerService.LocalBinder) service).getService();
			gpsTrackerService.getOsmMapData().addListener(osmMapDataListener);
			gpsTrackerService.installRouteListener(myRouteListener);
			gpsTrackerService.installListener(mylistener);
			
			runOnUiThread(new Runnable() {
				public void run() {
					enableButtons(gpsTrackerService.getOsmMapData().isTrackEditMode());
				}
			});

		}

		public void onServiceDisconnected(ComponentName className) {
			gpsTrackerService.getOsmMapData().removeListener(osmMapDataListener);
			gpsTrackerService.removeRouteListener(myRouteListener);
			gpsTrackerService.removeListener(mylistener);
			
			gpsTrackerService = null;
			
		}
	};
	
	private GpsTrackerRouteListener myRouteListener = new GpsTrackerRouteListener() {

		public void onRouteChanged() {
			// do nothing
		}
		
		public void onRouteToNetworkFound() {
			// do nothing
		}
		
		public void onRouteLoaded() {
			// do nothing
		}
		
		// A newly saved route adds a row, so the list is rebuilt.
		public void onRouteCreated() {
			fillData();
		}
		
		public void onRouteIdChanged() {
			// do nothing
		}
	};
	
    private OsmMapDataListener osmMapDataListener = new OsmMapDataListener() {

		// Edit mode toggles on the map tab lock or unlock the add button and the list here.
		public void trackEditModeChanged(boolean trackEditMode) {
			enableButtons(trackEditMode);
		}
	
		public void mapDataLoaded() {
			// do nothing
		}

    };

    
	private GpsTrackerNavigationListener mylistener = new GpsTrackerNavigationListener() {

		public void onLocationUpdated() {
			// do nothing
		}

		public void onTrack() {
			// do nothing
		}

		@Override
		public void offTrack() {
			// do nothing
		}

		public void onGpsStatusChanged() {
			// do nothing
		}

		// Starting or stopping tracking changes isRunning, so button state is recomputed.
		public void onNavigationStatusChanged() {
			
			runOnUiThread(new Runnable() {
				public void run() {
					// Passes the current edit mode, so the buttons stay blocked while a track is
					// being edited.
					enableButtons(gpsTrackerService.getOsmMapData().isTrackEditMode());
				}
			});
		}
		
		public void onWaypointChanged() {
			// do nothing
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tab_routelist);

		// Restores the row being renamed, so an edit result delivered after recreation still
		// updates the right row.
		if (savedInstanceState != null) {
			mRowId = (Long) savedInstanceState.getSerializable("_id");
		}
		
		Button addTripButton = (Button) findViewById(R.id.button_add);

        addTripButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	createRoute();
            }
        });		
        
		// Opened for the activity's lifetime and closed in onDestroy.
		mDbHelper = new RouteDatabase(this);
		mDbHelper.open();
		fillData();
		registerForContextMenu(getListView());
		
        getApplicationContext().bindService(new Intent(this, GpsTrackerService.class), mConnection, Context.BIND_AUTO_CREATE);
		
	}

	private void fillData() {

		mDbHelper.open();
		Cursor routesCursor = mDbHelper.routeTable.fetchAllRoutes();

		// Managed cursors follow the activity lifecycle, so they need no explicit close here.
		startManagingCursor(routesCursor);

		// Maps the title and length columns onto the row layout's text1 and length views.
		String[] from = new String[] { "title", "length" };
		int[] to = new int[] { R.id.text1, R.id.length };
		
		// A new adapter is built only on the first call or when the row count differs, e.g. 5
		// shown and 6 fetched after an import. With equal counts the current adapter is kept.
		boolean changed = true;
		if (getListAdapter() != null)
		{
			if (getListAdapter().getCount() == routesCursor.getCount())
			{
				changed = false;
			}
		}
		if (changed)
		{
			RoutesCursorAdapter routes = new RoutesCursorAdapter( this, R.layout.routes_list_row, routesCursor, from ,to);
			setListAdapter(routes);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	
		menu.add(0, DELETE_ID, 0, R.string.menu_delete);
		menu.add(0, CHANGE_ID, 0, R.string.menu_change);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// true tells the menu that the two known ids were handled; other ids go to the superclass.
		boolean ret = true;
		
		switch (item.getItemId()) {
		case DELETE_ID:
			deleteRoute(item);
			break;
		case CHANGE_ID:
			changeRoute(item);
			break;
		default:
			ret = super.onContextItemSelected(item);
			break;
		}

		return ret;
	}

	
	/**
	 * Both controls are enabled only when tracking is stopped and no track is being edited, e.g.
	 * running=false with edit mode true leaves them disabled. Needs a connected service.
	 */
	private void enableButtons(Boolean trackEditMode) {
		Button addTripButton = (Button) findViewById(R.id.button_add);
		
		Boolean running = gpsTrackerService.isRunning();
		
		addTripButton.setEnabled(running == false && trackEditMode == false);
		
		ListView lv = getListView();
		lv.setEnabled(running == false && trackEditMode == false);
	}

	/**
	 * Deletes the route's GPX file from internal storage first, then its row, then refreshes the
	 * list.
	 */
	private void deleteRoute(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		Cursor note = mDbHelper.routeTable.fetchRoute(info.id);
		startManagingCursor(note);


		// Stored file names are relative to getFilesDir().
		String fileName = note.getString(note.getColumnIndexOrThrow("filename"));
		File file = new File(getFilesDir(),fileName); 
		file.delete();
					
		
		mDbHelper.routeTable.deleteRoute(info.id);

		fillData();
	}
	
	private Long mRowId = null;

	private void changeRoute(MenuItem item) {
	
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		// The assignment records the row id in mRowId for the ACTIVITY_EDIT result.
		Cursor note = mDbHelper.routeTable.fetchRoute(mRowId = info.id);
		startManagingCursor(note);

		Intent editIntent = new Intent(this, RouteEditActivity.class);
		
		// The length is passed only for display; the edit screen returns just the title.
		editIntent.putExtra("length", note.getFloat(note.getColumnIndexOrThrow("length")));
		editIntent.putExtra("title", note.getString(note.getColumnIndexOrThrow("title")));
		
		startActivityForResult(editIntent, ACTIVITY_EDIT);

		fillData();
	}

	/**
	 * Does nothing until the service is connected.
	 */
	private void createRoute() {
		
		if (gpsTrackerService != null) {

			final CharSequence[] items = { getString(R.string.create_trip_on_map), getString(R.string.import_trip) };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.create_trip));
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	// Indexes follow the items array: 0 is create on map, any other index is
			    	// import.
			    	if(item == 0)	createTripOnMap();
			    	else importTrip();
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void importTrip() {

		Intent intent = new Intent(this, FileOpenActivity.class);
		
		intent.putExtra("ext", "gpx");
		startActivityForResult(intent, ACTIVITY_IMPORT);
	}
	
	private void createTripOnMap() {		

		gpsTrackerService.setRouteId(-1);
		gpsTrackerService.getOsmMapData().setTrackEditMode(true);
		gpsTrackerService.newRoute();
		
		Toast.makeText(this, getString(R.string.CreateTrackHelp),
			      Toast.LENGTH_LONG).show();	
		// Disables the controls at once rather than waiting for the edit-mode callback.
		enableButtons(true);
		
		((StartTabActivity)getParent()).getTabHost().setCurrentTab(0);
	}

	/**
	 * Loads the GPX file into the service, then gives it this row's id.
	 */
	private void loadRoute(long id) {
	
		Cursor note = mDbHelper.routeTable.fetchRoute(id);
		startManagingCursor(note);

		String fileName = note.getString(note.getColumnIndexOrThrow("filename"));
		File f = new File(getFilesDir(),fileName); 
		
		gpsTrackerService.loadRouteFromGpx(f.getAbsolutePath());
		gpsTrackerService.setRouteId(id);
		
		((StartTabActivity)getParent()).getTabHost().setCurrentTab(0);
	}

	
	/**
	 * If tracking is running, the user must confirm; "yes" stops tracking and then loads the
	 * route, "no" just closes the dialog.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		if (gpsTrackerService != null) {

			// Copied because the dialog callback's own parameter named id hides the method's id.
			final long rowId = id;
			
			if (gpsTrackerService.isRunning()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(
								getString(R.string.suggest_stop_navigation))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) { 
										gpsTrackerService.stop(true);
										loadRoute(rowId);
									}
								})
						.setNegativeButton(getString(R.string.no),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();

			}
			else {
				loadRoute(rowId);
			}
		}
	}

	/**
	 * Copies the chosen GPX file into internal storage under a new "Route…gpx" name and loads it
	 * into the service. It then stores a row titled after the source file name with ".gpx"
	 * removed, e.g. "/sdcard/ride.gpx" gives "ride". Any failure is printed, and the remaining
	 * steps are skipped.
	 */
	private void importFile(String fileNameIn) throws SAXException, IOException, ParserConfigurationException {

		if (gpsTrackerService != null) {

			String fileNameOut = "Route" + TimeString.getUniqueString() + ".gpx";
			
			File fileIn = new File(fileNameIn);
			File fileOut = new File(getFilesDir(), fileNameOut);
			
			try {
				FileCopier.copyFile(fileIn, fileOut);

				File f = new File(getFilesDir(),fileNameOut); 
				gpsTrackerService.loadRouteFromGpx(f.getAbsolutePath());

				((StartTabActivity)getParent()).getTabHost().setCurrentTab(0);
				
				// The row is created after the load, so GetTrackLength reports the imported track.
				long routeId = mDbHelper.routeTable.createRoute(fileIn.getName().replace(".gpx", ""),
						fileNameOut, gpsTrackerService.getBicycleTrack().GetTrackLength());
				
				gpsTrackerService.setRouteId(routeId);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	
		super.onActivityResult(requestCode, resultCode, intent);

		// A null intent skips both cases, but the list is still refreshed below.
		if (intent != null) {
		
			switch (requestCode) {
			
				case ACTIVITY_IMPORT:
				{
					// Import runs only when the file picker returned RESULT_OK.
					if (resultCode == RESULT_OK) {
						
						String fpath = intent.getExtras().getString("fpath");
						try {
							importFile(fpath);
						} catch (SAXException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (ParserConfigurationException e) {
							e.printStackTrace();
						}
		
					}
				}
				break;
				case ACTIVITY_EDIT:
				{
				   // Applies the returned title to the row that changeRoute remembered in mRowId.
				   String name = intent.getExtras().getString("title");
				   mDbHelper.routeTable.updateRoute(mRowId, name);					
				}
			}
		}
		fillData();
	}	
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("_id", mRowId);
	}

	@Override 
	public void onBackPressed() {
		// let the hosting tab activity handle back
		getParent().onBackPressed();
	}		

	@Override
	protected void onDestroy() {
	
		// Listeners are removed and the service unbound only if a connection ever arrived; the
		// database is closed in every case.
		if (gpsTrackerService != null)
		{
			gpsTrackerService.getOsmMapData().removeListener(osmMapDataListener);
			getApplicationContext().unbindService(mConnection);
			gpsTrackerService.removeRouteListener(myRouteListener);
			gpsTrackerService.removeListener(mylistener);
		}
		mDbHelper.close();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// Rebuilds the list when returning to the tab, so rows changed while it was hidden are
		// shown.
		fillData();
		super.onResume();
	}
	
}
