/*
 * Hosts the app's four tabs and the start/stop and pause buttons, and drives them from a
 * GpsTrackerService that it both starts and binds. The service reference stays null until
 * onServiceConnected, where listeners are installed, stored preferences are applied, and maps are
 * either loaded or fetched through DownloadActivity. Service callbacks are posted to the UI thread
 * and end in updateButtons or setGpsStatus. Child activities report back through onActivityResult.
 * A log picked before binding is held in deferredLogFile until the connection arrives. Preference
 * changes are forwarded to the service only while it is bound.
 */
package com.rennolix.activities;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.rennolix.R;
import com.rennolix.activities.download.DownloadActivity;
import com.rennolix.activities.help.HelpActivity;
import com.rennolix.activities.preferences.NavPreferencesActivity;
import com.rennolix.activities.route_logs.RouteLogsActivity;
import com.rennolix.activities.tab_pages.TabDashboardActivity;
import com.rennolix.activities.tab_pages.TabMapActivity;
import com.rennolix.activities.tab_pages.TabRoutesActivity;
import com.rennolix.activities.tab_pages.TabWaypointListActivity;
import com.rennolix.osm_fileset_loader.FileSetLoader;
import com.rennolix.osm_maps.interfaces.OsmMapDataListener;
import com.rennolix.services.GpsTrackerService;
import com.rennolix.services.interfaces.GpsTrackerNavigationListener;
import com.rennolix.services.interfaces.GpsTrackerRouteListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;

/**
 * 
 *	Main entry point for application.
 *	Displays tabs menu and holds route navigation buttons
 */

public class StartTabActivity extends TabActivity implements OnSharedPreferenceChangeListener {
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell which
	 * child activity returned.
	 */
	private static final int VIEW_LOGFILES_CMD = 1;
	private static final int GET_MAPS_CMD = 2;
	private static final int UPDATE_MAPS_CMD = 3;
	/**
	 * Preference keys read on connect and compared in onSharedPreferenceChanged; SPEAK and BEEP
	 * are values stored under SOUND_OPTIONS, not keys.
	 */
	private static final String WARNING_DISTANCE = "warningDistance";
	private static final String ENABLE_LOGGING = "EnableLogging";
	private static final String SOUND_OPTIONS = "SoundOptions";
	private static final String SPEAK = "Speak";
	private static final String BEEP = "Beep";
	private static final String KEEP_SCREEN_ON = "keepScreenOn";
	
	/**
	 * LED codes chosen in onGpsStatusChangedUI and mapped to a drawable in setGpsStatus.
	 */
	private final int GPS_NO_SATS = 1;
	private final int GPS_SATS_NO_LOCK = 2;
	private final int GPS_SATS_LOCKED = 3;
	
	/**
	 * Null until onServiceConnected sets it and again after onServiceDisconnected; the click
	 * handlers test for null, so a click before binding does nothing.
	 */
	private GpsTrackerService gpsTrackerService = null;
	private Button navigateButton;
	private Button pauseButton;
	private ImageView gpsStatus;
	private SharedPreferences sharedPrefs;
	/**
	 * A log to view that arrived before the service was bound; onServiceConnected shows it.
	 */
	private Intent deferredLogFile = null;
	
	
	/**
	 * Inflates the tab indicator with the tab widget as parent only for layout parameters
	 * (attachToRoot false), so TabHost attaches it itself when the spec is added.
	 */
	private View createIndicatorView(TabHost tabHost, CharSequence label, Drawable icon) {
	    final LayoutInflater inflater =
	            (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View tabIndicator = inflater.inflate(R.layout.tab_indicator,
	    											tabHost.getTabWidget(), 
	    											false);
	    TextView tv = (TextView) tabIndicator.findViewById(R.id.title);
	    tv.setText(label);
	    ImageView iconView = (ImageView) tabIndicator.findViewById(R.id.tab_icon);
	    iconView.setImageDrawable(icon);
	    return tabIndicator;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
       // The buttons are wired before the service exists; their handlers stay inert until binding
       // completes.
       super.onCreate(savedInstanceState);
       
       setContentView(R.layout.tab_main);      
       
   	   /* Set up the click handlers for our 2 main buttons */
       navigateButton = (Button)findViewById(R.id.button_navigate);
       pauseButton = (Button)findViewById(R.id.button_pause);
      
       // Starts navigation when the service is not running and stops it otherwise; the label and
       // colour are not touched here but set by updateButtons.
       navigateButton.setOnClickListener( new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (gpsTrackerService != null) {
				if (!gpsTrackerService.isRunning()) {
						gpsTrackerService.start();
				} else {
					gpsTrackerService.stop(true);
				}				
			}
						
		}    	   
       });
    
       // Toggles the service's pause state; this button is only visible and enabled while
       // navigation runs, as set in updateButtons.
       pauseButton.setOnClickListener( new OnClickListener() {
		
		   @Override
		   public void onClick(View v) {
			if (gpsTrackerService != null) {
				if (!gpsTrackerService.isPaused()) {
					gpsTrackerService.pauseOn();
				} else {
					gpsTrackerService.pauseOff();
				}				
			}
		}    	   
       });
      	 	   
       gpsStatus = (ImageView)findViewById(R.id.imageView_sats);

       // The connection arrives asynchronously, so gpsTrackerService is still null for the rest of
       // onCreate. Starting as well as binding keeps the service alive after unbindService in
       // onDestroy, until stopService is called from the exit dialog.
       bindService(new Intent(this,GpsTrackerService.class),  mConnection, Context.BIND_AUTO_CREATE );
       startService(new Intent(this, GpsTrackerService.class));      
       
       // Stack the tabs vertically if we are landscape orientation
       // create the TabHost that will contain the Tabs
        TabHost tabHost = getTabHost();  
        Resources res = getResources();
        // Call to initialize an empty tabhost.
        tabHost.setup();
        Configuration config = res.getConfiguration();
        
        // The orientation is read once, when the activity is created.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            TabWidget tabWidget = tabHost.getTabWidget();
            // Tab indexes follow the addTab order: 0 map, 1 dashboard, 2 routes, 3 waypoint list.
            // viewLogFileOnMap relies on index 0 being the map, and the start tab below is routes.
            tabWidget.setOrientation(LinearLayout.VERTICAL);
        }
        
        // Create tab 1
        tabHost.addTab(tabHost.newTabSpec("map").setIndicator(createIndicatorView(tabHost, getString(R.string.tab_map), getResources().getDrawable(R.drawable.navmap_view))).setContent(new Intent(this, TabMapActivity.class)));
        // Create tab 2
        tabHost.addTab(tabHost.newTabSpec("dashboard").setIndicator(createIndicatorView(tabHost,getString(R.string.tab_dash),getResources().getDrawable(R.drawable.dashboard_view))).setContent(new Intent(this, TabDashboardActivity.class)));
        // Create tab 3
        tabHost.addTab(tabHost.newTabSpec("myroutes").setIndicator(createIndicatorView(tabHost,getString(R.string.tab_routes),getResources().getDrawable(R.drawable.tab_routes))).setContent(new Intent(this, TabRoutesActivity.class)));
        // Create tab 4
         tabHost.addTab(tabHost.newTabSpec("route").setIndicator(createIndicatorView(tabHost,getString(R.string.tab_list),getResources().getDrawable(R.drawable.list_item))).setContent(new Intent(this, TabWaypointListActivity.class)));
        // Set current tab
        tabHost.setCurrentTab(2);
        
        // Unregistered in onDestroy; changes made before the service binds are dropped by
        // onSharedPreferenceChanged and covered by the full read in onServiceConnected.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
       	sharedPrefs.registerOnSharedPreferenceChangeListener(this);
       	

       	AdView adview =(AdView)this.findViewById(R.id.adView1);
       	AdRequest adRequest = new AdRequest();
       	adview.loadAd(adRequest);
       	
    }
    
    // add the menu items
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	 // Items from this menu are dispatched in onOptionsItemSelected.
    	 MenuInflater inflater = getMenuInflater();
         inflater.inflate(R.menu.main_menu, menu);
         return true;
    }
    
    
    /**
     * Does nothing while unbound. A successful GET_MAPS result that arrives before binding
     * therefore loads nothing here, and the file check in onServiceConnected decides instead.
     */
    private void loadMaps() {
    	if (gpsTrackerService != null) {
    		gpsTrackerService.loadMaps();
        	Toast.makeText(this, getString(R.string.loading_map), Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Same as loadMaps but asks the service to re-read, after an update download.
     */
    private void reloadMaps() {
    	if (gpsTrackerService != null) {
    		gpsTrackerService.reloadMaps();
        	Toast.makeText(this, getString(R.string.loading_map), Toast.LENGTH_LONG).show();
    	}
    }    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	
    	// Every case, including the map cases that only look at resultCode, runs only when the
    	// child returned an intent.
    	if (intent != null) {
	    	switch (requestCode) {
	    	
	    	// The result code is not checked here; the intent is expected to carry a GPX_FILE_NAME
	    	// extra.
	    	case VIEW_LOGFILES_CMD:
	    	{
	    		// The result can arrive before the connection exists, so the intent is kept and
	    		// replayed at the end of onServiceConnected.
	    		if (gpsTrackerService != null)
	    			viewLogFileOnMap(intent);
	    		else
	    			deferredLogFile = intent;
	    	}
	    	break;
	    	
	    	case GET_MAPS_CMD:
	    	{
	    		// Maps are loaded only when the initial download reports RESULT_OK.
	    		if (resultCode == RESULT_OK)
	    			loadMaps();
	    	}
	    	break;
	    	
	    	case UPDATE_MAPS_CMD:
	    	{
	    		if (resultCode == RESULT_OK)
	    			reloadMaps();
	    	}
	    	break;
	    	}
    	}
    }
    
    
    /**
     * Requires a bound service and an intent whose extras hold GPX_FILE_NAME. Both callers check
     * the service first, and onServiceConnected sets it before replaying.
     */
    private void viewLogFileOnMap(Intent intent) {
    	 
    		Bundle bundle = intent.getExtras();
         	
    	    // Construct a file object for the path
    	    String pathstr = bundle.getString(RouteLogsActivity.GPX_FILE_NAME);
    	    
    	    // The name is resolved against the app's private files directory.
    	    File f = new File (this.getFilesDir(), pathstr );
    	    gpsTrackerService.loadRouteFromGpx(f.getAbsolutePath());
    	    // A log is not a stored route, so it has the id of a route that is not stored.
    	    gpsTrackerService.setRouteId(-1);
    	    
    	    this.getTabHost().setCurrentTab(0); // Displays first Tab (the map).
    }
    
    @Override
	public void onBackPressed() {
    	
    	// Back does not finish directly. Yes stops the service and finishes, No only closes the
    	// dialog, and setCancelable(false) means the buttons are the only way out.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(getString(R.string.suggest_exit)).setCancelable(false)
    	       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	        	   // Stopping comes first because the service was started with startService;
    	        	   // the unbind in onDestroy alone would leave it running.
    	        	   StartTabActivity.this.stopService(new Intent(StartTabActivity.this,GpsTrackerService.class));	    				
    	        	   StartTabActivity.this.finish();
    				
    			}
    	           
    	       })
    	       .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           }
    	       });
    	AlertDialog alert = builder.create();
    	alert.show();	
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	// Returns false only for ids not listed, telling the framework the item was not consumed.
    	boolean handled = true;
    	
    	switch (item.getItemId()) {
    	case (R.id.help_item): {
    		Intent intent = new Intent(this, HelpActivity.class);
    		startActivity(intent);
    	}
    	break;
    	
    	case (R.id.prefs_item): {
    		Intent intent = new Intent(this, NavPreferencesActivity.class);
    		startActivity(intent);
    	}
    	break;
    	
    	case (R.id.itemLogs): {
        	Intent intent = new Intent(this, RouteLogsActivity.class);
        	// The chosen log comes back through onActivityResult under VIEW_LOGFILES_CMD.
        	startActivityForResult(intent,VIEW_LOGFILES_CMD);
    	}
    	break;
    	
    	case (R.id.itemSoundCheck): {
    		// Silently ignored while unbound; otherwise the toast is shown before the service
    		// plays the check.
    		if (gpsTrackerService != null) {
    			Toast.makeText(this, getString(R.string.sound_check_text), Toast.LENGTH_LONG).show();
    			gpsTrackerService.checkSound();
    		}
    	}
    	break;
    	
    	default:
    		handled= false;
    	}
    	
    	return handled;
	}

	/* Keep a reference to the service */
	private ServiceConnection mConnection = new ServiceConnection() {
        // Listeners are installed on every connection and removed in onServiceDisconnected or
        // onDestroy.
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// This is called when the connection with the service has been established, 
        	// giving us the service object we can use to interact with the service.  
        	// Because we have bound to a explicit service that we know is running in 
        	// our own process, we can cast its IBinder to a concrete class and directly 
        	// access it.
        	gpsTrackerService = ((GpsTrackerService.LocalBinder)service).getService();
        	// Each connection installs all three listeners; both onServiceDisconnected and
        	// onDestroy remove them.
        	gpsTrackerService.installListener(mylistener);
        	gpsTrackerService.installRouteListener(myRouteListener);
        	gpsTrackerService.getOsmMapData().addListener(myMapDataListerer);
        	// Runs on the main thread, where runOnUiThread executes at once, so the LED and
        	// buttons reflect the service state immediately.
        	mylistener.onGpsStatusChanged(); // force update of the interface
            mylistener.onNavigationStatusChanged();
            
        	/* Set the warning distance if we have any settings, otherwise leave default */
        	getWarningDistance(sharedPrefs, WARNING_DISTANCE);
        	/* Enable/disable logging */
        	getLogging(sharedPrefs, ENABLE_LOGGING);
        	/* Sound options */
        	getSoundEnabled(sharedPrefs, SOUND_OPTIONS);
        	// Preference changes made while unbound were ignored, so each setting is read again
        	// here.
        	getKeepScreenOn(sharedPrefs, KEEP_SCREEN_ON);
        	
            /* Select where the map file set is stored */
        	FileSetLoader ldr = FileSetLoader.getInstance();
            // Storage location defaults to external (false) and must be set before allFilesExist
            // checks the file set.
            boolean internal = PreferenceManager.getDefaultSharedPreferences(StartTabActivity.this).getBoolean(FileSetLoader.INTERNAL_PHONE_PREF, false);
            ldr.setInternal(StartTabActivity.this, internal);
        	// hide the navigation bar in track edit mode
        	updateNavigationBar();
        	// enable navigation buttons
        	updateButtons();
            /* Have we downloaded our map store yet? */
            if ( ldr.allFilesExist() ) {
            	/* Load the maps unless they are already read or being read */
            	if (!gpsTrackerService.getOsmMapData().mapDataIsRead() && !gpsTrackerService.getOsmMapData().mapDataIsReading()) {
                	// Reached only when the file set is complete and the service has neither read
                	// nor begun reading the data, so reconnecting to a service that already holds
                	// maps skips it.
                	loadMaps();
            	}
            } else {
                /* Open the download activity to load initial maps */
            	Intent intent = new Intent(StartTabActivity.this,DownloadActivity.class);
            	// false requests the initial file set; mapDataLoaded passes true for an update.
            	// The result is handled under GET_MAPS_CMD.
            	intent.putExtra("update", false); // Get initial load
            	startActivityForResult(intent,GET_MAPS_CMD);
            }
            // The deferred log is shown last, after preferences and map setup, and cleared so it
            // is shown only once.
            if (deferredLogFile != null) {
            	viewLogFileOnMap(deferredLogFile);
            	deferredLogFile = null;
            }
        }
        public void onServiceDisconnected(ComponentName className) {
        	// This is called when the connection with the service has been
        	// unexpectedly disconnected -- that is, its process crashed.
        	gpsTrackerService.getOsmMapData().removeListener(myMapDataListerer);
        	gpsTrackerService.removeListener(mylistener);
        	gpsTrackerService.removeRouteListener(myRouteListener);
        	gpsTrackerService = null;
        }
    };
    
    /**
     * Reacts to map data events: a toast when loading finishes, then an update check, plus bar and
     * button refresh when track edit mode changes.
     */
    OsmMapDataListener myMapDataListerer = new OsmMapDataListener(){
    	public void mapDataLoaded()  {
    		// The callback may come from a non-UI thread, so the toast is posted to the UI thread.
    		StartTabActivity.this.runOnUiThread(new Runnable() {
    		     public void run() {
    		    	 Toast.makeText(StartTabActivity.this, getString(R.string.loading_map_done), Toast.LENGTH_SHORT).show();
    		     }
    		});
        	// Check for newer maps in a new thread
    		Thread t = new Thread(new Runnable() {
    			 public void run() {
    				 // The version check runs on its own thread rather than the caller's. A newer
    				 // file set opens DownloadActivity in update mode, and its result reaches
    				 // reloadMaps through UPDATE_MAPS_CMD.
    				 FileSetLoader ldr = FileSetLoader.getInstance();
    				 if (ldr.newerVersionExists()) {
    					Intent intent = new Intent(StartTabActivity.this,DownloadActivity.class);
    		        	intent.putExtra("update", true);
    		        	startActivityForResult(intent,UPDATE_MAPS_CMD);
    				 }
    			 }
    		});    		
            t.start();      		    		
    	}
    	public void trackEditModeChanged(boolean trackEditMode) {
    		// Entering edit mode hides the bar and tabs and disables navigate; leaving restores
    		// both.
    		updateNavigationBar();
    		updateButtons();
    	}
    };
    
     // Create a anonymous class to receive updates as the GpsTrackerService has new data
   	private GpsTrackerNavigationListener  mylistener = new GpsTrackerNavigationListener ()  {
   							@Override
   				   			public void onGpsStatusChanged(){
   								/* This we receive from a background thread, so update the UI in its thread */
   								StartTabActivity.this.runOnUiThread(new Runnable() {
   								     public void run() {
   								    	onGpsStatusChangedUI();
   								     }
   								});
   								
   				   			}
   						
							@Override
							public void onTrack() {
								
							}
							
							@Override
							public void offTrack() {
								
							}
							
							@Override
							public void onLocationUpdated() {
								
							}
							
							@Override
							public void onWaypointChanged() {
								
							}
							
							@Override
							public void onNavigationStatusChanged() {
								/* Get update on UI thread using runOnUIThread */
								StartTabActivity.this.runOnUiThread(new Runnable() {
								     public void run() {
								    	 updateButtons();
								     }
								});	
							}
					   };
				   			
   	/**
   	 * Only onRouteLoaded acts, refreshing the buttons so navigate becomes enabled once the loaded
   	 * track has points.
   	 */
   	private GpsTrackerRouteListener myRouteListener = new GpsTrackerRouteListener() {

		@Override
		public void onRouteCreated() {
			
		}
		@Override
		public void onRouteChanged() {
			
		}
		@Override
		public void onRouteLoaded() {
			updateButtons();
		}
		@Override
		public void onRouteIdChanged() {
			
		}
		@Override
		public void onRouteToNetworkFound() {
			
		}
		   			
   	};
   	
	/**
	 * Stored as a string with default "300". A value such as "abc" throws NumberFormatException,
	 * which is caught and printed, leaving the service's distance unchanged.
	 */
	private void getWarningDistance(SharedPreferences sharedPreferences,String key) {
		try {
        	String value = sharedPreferences.getString(key,"300");
			float distance = Float.parseFloat(value);
			gpsTrackerService.getBicycleTrack().setWaypointWarningDistance(distance);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void getLogging(SharedPreferences sharedPreferences,String key) {
		// Logging defaults to enabled when the key is absent.
		gpsTrackerService.setLoggingEnabled(sharedPreferences.getBoolean(key, true));
	}
	
	private void getSoundEnabled(SharedPreferences sharedPreferences,String key) {
		
		// One string selects a single mode: "Beep" gives sound true and speech false, "Speak" (the
		// default) gives speech only, and any other value turns both off.
		String sound = sharedPreferences.getString(key, SPEAK);
		gpsTrackerService.setSound(sound.equals(BEEP));
		gpsTrackerService.setSpeach(sound.equals(SPEAK));	
	}
	
	/**
	 * Defaults to on. The flag applies to this activity's window, so it holds while this activity
	 * is shown.
	 */
	private void getKeepScreenOn(SharedPreferences sharedPreferences,String key) {
		
		boolean bScreenOn = sharedPreferences.getBoolean(key, true);
		if (bScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) { 
		
		// Keys are dispatched by exact match and any other key is ignored; for example, the
		// internal storage preference is applied only in onServiceConnected.
		if (gpsTrackerService != null) {
			if (key.equals(WARNING_DISTANCE)) getWarningDistance(sharedPreferences, key);
			else if (key.equals(ENABLE_LOGGING)) getLogging(sharedPreferences, key);
			else if (key.equals(SOUND_OPTIONS)) getSoundEnabled(sharedPreferences, key);
			else if (key.equals(KEEP_SCREEN_ON)) getKeepScreenOn(sharedPreferences, key);
		}
    }
    
	@Override
	protected void onDestroy() {
		// The service keeps running after this activity, so it is told to forget its listeners.
		// The binding is released also when no connection has arrived or it was lost.
		if (gpsTrackerService != null) {
			gpsTrackerService.getOsmMapData().removeListener(myMapDataListerer);
			gpsTrackerService.removeListener(mylistener);
			gpsTrackerService.removeRouteListener(myRouteListener);
		}
		unbindService(mConnection);
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
		
	}
	
	/**
	 * A code outside the three cases leaves the current image unchanged.
	 */
	private void setGpsStatus(int status) {
		switch (status) {
			case GPS_NO_SATS:
				gpsStatus.setImageResource(R.drawable.red_led);
			break;
			
			case GPS_SATS_NO_LOCK:
				gpsStatus.setImageResource(R.drawable.yellow_led);
			break;
			
			case GPS_SATS_LOCKED:
				gpsStatus.setImageResource(R.drawable.green_led);
			break;
		}
	}
	
	private void onGpsStatusChangedUI() {
		if (gpsTrackerService != null) {
			// A lock takes precedence over the satellite count. For example, locked gives green;
			// not locked with 5 satellites gives yellow; 0 satellites gives red.
			int led = GPS_NO_SATS;
			if (gpsTrackerService.getRouteStats().isLocked()) led = GPS_SATS_LOCKED;
			else if (gpsTrackerService.getRouteStats().getSatCount() > 0)
				led = GPS_SATS_NO_LOCK;
			// Ok update the UI
			setGpsStatus(led);
		}
	}
	
	/**
	 * ARGB values applied with MULTIPLY over the button backgrounds. The pause tints have alpha
	 * 0x80, so they blend half-strength.
	 */
	final private int PAUSE_COLOR_ON=0x80FFFF00; // Alpha 0x80
	final private int PAUSE_COLOR_OFF=0x80FFFF80; // Alpha 0x80
	final private int START_COLOR = 0xFF00FF00;
	final private int STOP_COLOR  = 0xFFFF0000;
	
	final private int START_TEXT_COLOR = 0xFF000000;
	final private int PAUSE_TEXT_COLOR = 0xFFFFFFFF;
	final private int STOP_TEXT_COLOR = 0xFFFFFFFF;
	
	/**
	 * Called on connect, on navigation status and route load callbacks, and on edit mode changes
	 * to redraw both buttons from the current service state.
	 */
	void updateButtons() {
		if (gpsTrackerService != null) {
			// The Boolean locals are unboxed in the conditions below.
			Boolean editmode = gpsTrackerService.getOsmMapData().isTrackEditMode();
			Boolean hasroute = gpsTrackerService.getBicycleTrack().hasTrackpoints();
		
			Boolean running = gpsTrackerService.isRunning();
			Boolean paused = gpsTrackerService.isPaused();	
			
			// Navigate needs a track with points and no edit mode. For example, hasroute true and
			// editmode false enables it; either condition failing greys it out, even while
			// running.
			navigateButton.setEnabled(!editmode && hasroute);
			pauseButton.setEnabled(running);
			
			// Running shows a red Stop and reveals pause; stopped shows a green Start and removes
			// pause from the layout with GONE.
			if (running) {
				navigateButton.setText(getString(R.string.button_stop));
				navigateButton.setTextColor(STOP_TEXT_COLOR);
				navigateButton.getBackground().setColorFilter(STOP_COLOR,PorterDuff.Mode.MULTIPLY);
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				navigateButton.setText(getString(R.string.button_start));
				navigateButton.setTextColor(START_TEXT_COLOR);
				navigateButton.getBackground().setColorFilter(START_COLOR,PorterDuff.Mode.MULTIPLY);
				pauseButton.setVisibility(View.GONE);				
			}	
			
			pauseButton.setTextColor(PAUSE_TEXT_COLOR);
			
			// While paused the button offers to continue, with the stronger yellow tint.
			if (paused) {
				pauseButton.setText(getString(R.string.navigate_cont));
				pauseButton.getBackground().setColorFilter(PAUSE_COLOR_ON,PorterDuff.Mode.MULTIPLY);
			} else {
				pauseButton.setText(getString(R.string.navigate_pause));
				pauseButton.getBackground().setColorFilter(PAUSE_COLOR_OFF,PorterDuff.Mode.MULTIPLY);
			}
			
		} else {
			/* Service not running - make sure this is reflected in the UI */
			navigateButton.setEnabled(false);
			// Unbound state: both buttons are disabled and pause is hidden. Text colours are left
			// as they were.
			pauseButton.setEnabled(false);
			pauseButton.setVisibility(View.GONE);	
			navigateButton.setText(getString(R.string.button_start));
			navigateButton.getBackground().setColorFilter(START_COLOR,PorterDuff.Mode.MULTIPLY);
			pauseButton.getBackground().setColorFilter(PAUSE_COLOR_OFF,PorterDuff.Mode.MULTIPLY);	
		}
	}	

	/**
	 * In track edit mode both the navigate bar and the tab strip are GONE, so tabs cannot be
	 * switched until edit mode ends. Does nothing while unbound.
	 */
	void updateNavigationBar() {
		if (gpsTrackerService != null) {
			TabHost tabHost = getTabHost();
			TabWidget tabs = tabHost.getTabWidget();
			LinearLayout navigateBar = (LinearLayout)findViewById(R.id.navigate_bar);
			if (gpsTrackerService.getOsmMapData().isTrackEditMode()) {
				navigateBar.setVisibility(View.GONE);
				tabs.setVisibility(View.GONE);
			} else {
				navigateBar.setVisibility(View.VISIBLE);
				tabs.setVisibility(View.VISIBLE);
			}
		}	
	}
}
