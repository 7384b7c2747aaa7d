/*
 * Shows a route's title for editing and its length read-only, both taken from the launching
 * intent's extras. Pressing confirm returns the edited title as a RESULT_OK result and closes the
 * screen. The length is only displayed and is not sent back.
 */
package com.rennolix.activities.tab_pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rennolix.R;

public class RouteEditActivity extends Activity {

	private EditText mTitleText;
	private TextView mLengthText;
	
	private float length;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_edit_activity);
        setTitle(R.string.edit_note);

        mTitleText = (EditText) findViewById(R.id.title);
        mLengthText = (TextView) findViewById(R.id.route_length);

        Button confirmButton = (Button) findViewById(R.id.button_confirm);
            
        
        Bundle extras = getIntent().getExtras();
        
        // The caller must supply extras; without any, getExtras returns null and this line throws.
        mTitleText.setText(extras.getString("title"));
    	length = extras.getFloat("length");
    	// Length arrives in meters and is shown in kilometers with one decimal, e.g. 12345 becomes
    	// "12.3 km".
    	mLengthText.setText(String.format("%3.1f km", length / 1000.0));
        
        confirmButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Only the title goes back, so the caller must remember which row it is renaming.
                Intent intent = new Intent();
                intent.putExtra("title", mTitleText.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }

        });

      
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putSerializable("title", mTitleText.getText().toString());
        outState.putSerializable("length", length);
    }

    
}
