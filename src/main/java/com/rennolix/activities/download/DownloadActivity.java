/*
 * Shows a download screen whose help text and storage choice depend on the "update" extra. A tap
 * on Start disables the button. For a fresh download it stores the internal-storage choice on the
 * FileSetLoader singleton and in default preferences, then starts a worker thread. That thread
 * blocks in downloadAllFiles while one handler redraws the counters and bar on the UI thread. A
 * second handler then receives the result code, sets it and finishes.
 */
package com.rennolix.activities.download;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rennolix.R;
import com.rennolix.osm_fileset_loader.FileSetLoader;

/**
 * Runs the FileSetLoader download and shows its progress. The activity finishes with RESULT_OK
 * when every file has arrived whole, and with RESULT_CANCELED when one failed or on back.
 */
public class DownloadActivity extends Activity {

	/**
	 * Looked up once in onCreate and read by the progress handler, so progress messages must
	 * arrive only after onCreate has run.
	 */
	ProgressBar myProgressBar;
	
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_activity);
        
        myProgressBar=(ProgressBar)findViewById(R.id.progressbar1);

        Bundle b = getIntent().getExtras();
        // When "update" is true the storage radio buttons are hidden, and the click handler below
        // leaves the loader's storage setting untouched.
        final boolean newversion = b.getBoolean("update", false);
        
        
        final TextView newversionText = (TextView) findViewById(R.id.textView_help);
        
        final RadioButton internal = (RadioButton) findViewById(R.id.radio_int);
        final RadioButton external = (RadioButton) findViewById(R.id.radio_ext);
        if (newversion)
        {
        	 newversionText.setText(getString(R.string.NewVersion_help));
        	 internal.setVisibility(View.GONE);
        	 external.setVisibility(View.GONE);
        }
        else
        {
        	newversionText.setText(getString(R.string.Download_help));
        	 internal.setVisibility(View.VISIBLE);
        	 external.setVisibility(View.VISIBLE);
        }
            
        
        TextView txt = (TextView) findViewById(R.id.textView1);
        txt.setText("");
        
        Button start = (Button) findViewById(R.id.button_start);
        start.setOnClickListener(new View.OnClickListener()
        {

			@Override
			public void onClick(View arg0) 
			{
		        Button start = (Button) findViewById(R.id.button_start);
		        // Disabled so a second tap cannot start a second download thread; it is not
		        // re-enabled, since the activity finishes when the download ends.
		        start.setEnabled(false);
			
		        if (newversion==false)
		        {
		        RadioButton internal = (RadioButton) findViewById(R.id.radio_int);
				FileSetLoader ldr = FileSetLoader.getInstance();
				ldr.setInternal(DownloadActivity.this, internal.isChecked());
				
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(DownloadActivity.this);
            	SharedPreferences.Editor editor = settings.edit();
            	// Stored under INTERNAL_PHONE_PREF so the same storage choice can be read again
            	// later.
            	editor.putBoolean(FileSetLoader.INTERNAL_PHONE_PREF, internal.isChecked());
            	editor.commit();
		        }
		    	
				// The download runs off the UI thread; every tap would reuse the same Runnable and
				// its two handlers.
				new Thread(myThread).start();
			}
        	
        });
	}

    private Runnable myThread=new Runnable()
    {
		// Created while the activity object is constructed on the main thread, so both handlers
		// deliver on the UI thread although messages come from the download thread.
		Handler myHandle=new Handler()
		{
			@Override
			public void handleMessage(android.os.Message msg)
			{
		    	FileSetLoader ldr=FileSetLoader.getInstance();
		    	TextView t=(TextView)findViewById(R.id.textView1);
		    	// The message content is ignored; counters are read from the singleton when the
		    	// message is handled, so the latest values show.
		    	t.setText("downloading file " + ldr.getFilesDone() +" of " + ldr.getFilesTotal());
		    	// Skips the bar until a total is known, which also avoids dividing by zero.
		    	if(ldr.getBytesTotal()>0)
		    	{
		    		// Multiplies before dividing to keep integer precision: 250 of 1000 bytes
		    		// gives 25, not 0. In long, so files past 21 MB do not overflow.
		    		int myProgress=(int)((100L*ldr.getBytesDone())/ldr.getBytesTotal());
		    		myProgressBar.setProgress(myProgress);
		    	}
			}
		};
		
		Handler myDoneHandle=new Handler()
		{
			@Override
			public void handleMessage(android.os.Message msg)
			{
				Intent intent = new Intent();
	        	// msg.what carries the result code chosen in run.
	        	setResult(msg.what, intent);
				finish();
			}
		};
		
		@Override
		public void run()
		{
	    	FileSetLoader ldr=FileSetLoader.getInstance();
	    	// Blocks this worker thread until the download ends; true means every file arrived,
	    	// and myHandle receives the progress messages.
	    	boolean done = ldr.downloadAllFiles(myHandle);
			try 
			{
				myDoneHandle.sendMessage(myDoneHandle.obtainMessage(done ? Activity.RESULT_OK : Activity.RESULT_CANCELED));
			}
			catch (Throwable th) 
			{
			}
		}
    };

    public void onBackPressed() 
    {
    	Intent intent = new Intent();
    	setResult(Activity.RESULT_CANCELED, intent);
    	super.onBackPressed();   
    }
}
