/*
 * Searches for a place in one of three countries and returns its coordinates. Search text and
 * country index persist in default preferences through onStop and onCreate, and the result list
 * survives recreation as indexed keys in the instance state. Find starts a worker thread that
 * queries the OpenStreetMap Nominatim search service. It parses the JSON array of lat, lon and
 * display_name and hands the list to the UI thread. Tapping a row returns that place's latitude
 * and longitude as float extras with RESULT_OK.
 */
package com.rennolix.activities.find_city;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rennolix.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindCityActivity extends ListActivity implements AdapterView.OnItemSelectedListener
{
	/**
	 * Replaced wholesale by displayResult, and read by onSaveInstanceState and onListItemClick,
	 * all on the UI thread.
	 */
	private ArrayList<FindCityResult> items=new ArrayList<FindCityResult>();
	private FindCityAdapter m_adapter;
	
	/**
	 * Prefixes followed by the result index, so the second result's name is saved under "name1".
	 * SAVE_LAT and SAVE_LON are also the keys of the returned extras.
	 */
	private static final String SAVE_NAME="name";
	private static final String SAVE_LAT="lat";
	private static final String SAVE_LON="lon";

	private static final String CITY = "city";
	private static final String COUNTRY = "i_country";
	
	/**
	 * Spinner positions; each must match the order of countries_array and of the code array in
	 * findCityAsync, where 0 gives be, 1 nl and 2 de.
	 */
	private static final int BELGIUM=0;
	private static final int NETHERLANDS=1;
	private static final int GERMANY=2;
	
	private EditText editFindCity;
	private Spinner spinner;
	private Button find;
	
	/**
	 * Current spinner position, updated by onItemSelected, passed to findCity and saved in onStop.
	 */
	private int country=0;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
	    super.onSaveInstanceState(outState);
	    int index=0;
	    // Tells onCreate how many indexed entries to read back.
	    outState.putInt("count", items.size());
	    for(FindCityResult res: items)
	    {
	    	outState.putString(SAVE_NAME+index, res.getName());
		    outState.putFloat(SAVE_LAT+index, res.getLatitude());
		    outState.putFloat(SAVE_LON+index, res.getLongitude());
		    index++;
	    }
	}	
	
	@Override
	protected void onStop() 
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = settings.edit();
    	// Saves the typed text even when it was never searched, so it reappears on the next start.
    	editor.putString(CITY, editFindCity.getText().toString());
    	editor.putInt(COUNTRY, country);
    	editor.commit();
    	super.onStop();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_activity);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        editFindCity=(EditText)findViewById(R.id.EditText_find_city);
        editFindCity.setText(settings.getString(CITY, ""));
        
        country = settings.getInt(COUNTRY, BELGIUM);
        
        spinner = (Spinner) findViewById(R.id.spinner_country);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.countries_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        
        // Restores the saved country; the listener may then report the same position, which leaves
        // country unchanged.
        spinner.setSelection(country);
        
        find=(Button)findViewById(R.id.button_find);
        find.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				// Stays disabled until the search has ended.
				find.setEnabled(false);
				findCity(editFindCity.getText().toString(), country);
			}
        });
        
        // Only a recreated activity gets an adapter here; a fresh start shows no list until a
        // search returns.
        if(savedInstanceState!=null)
        {
        	//restore old configuration
        	int size=savedInstanceState.getInt("count");
        	for(int i=0; i<size; i++)
        	{
        		String name=savedInstanceState.getString(SAVE_NAME+i);
        		Float lat=savedInstanceState.getFloat(SAVE_LAT+i);
        		Float lon=savedInstanceState.getFloat(SAVE_LON+i);

    		    FindCityResult res = new FindCityResult(name, lat, lon);
    		    items.add(res);
        	}

            m_adapter=new FindCityAdapter(this, R.layout.find_list_row, items);
            setListAdapter(m_adapter);
        }
    }
    
	/**
	 * Reads the whole stream line by line, appending "\n" after each, so the text ends with a
	 * newline. On a read error it returns what was read so far, and the stream is closed in every
	 * case.
	 */
	private static String convertStreamToString(InputStream is) 
	{
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try 
	    {
	        while ((line = reader.readLine()) != null) 
	        {
	            sb.append(line + "\n");
	        }
	    } 
	    catch (IOException e) 
	    {
	        e.printStackTrace();
	    } 
	    finally 
	    {
	        try 
	        {
	            is.close();
	        } 
	        catch (IOException e) 
	        {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}

	protected void findCity(String city, int country)
	{
		// Copied into final locals so the anonymous Runnable can capture them.
		final String td=city;
		final int co=country;
		Thread t= new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				findCityAsync(td, co);
			}
		});
		t.start();
	}
	
	protected void findCityAsync(String query, int country)
	{
		// A local list that shadows the field, so the worker never touches the activity's list; it
		// reaches the UI thread only through displayResult.
		final ArrayList<FindCityResult> items=new ArrayList<FindCityResult>();
		try 
		{
			String [] countries={"be", "nl", "de"};
			
			// Trims and encodes only spaces, so " new york " becomes "new%20york"; other
			// characters go into the URL as typed.
			query=query.trim().replace(" ", "%20");
			// The country index picks the path segment, so index 1 puts nl before the query;
			// results come back as a JSON array.
			String link="http://nominatim.openstreetmap.org/search/"+countries[country]+"/"+query+"?format=json&polygon=0&addressdetails=0";
 
		    URL url = new URL(link);
		    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();        
		    InputStream inputStream = urlConnection.getInputStream();

		    String response=convertStreamToString(inputStream);
		    try
		    {
	            
			    JSONArray jArray = new JSONArray(response);
	            for(int i=0;i<jArray.length();i++)
	            {
	                JSONObject json_data = jArray.getJSONObject(i);
	                // Coordinates arrive as JSON strings and are parsed to float below.
	                String lat=json_data.getString("lat");
	                String lon=json_data.getString("lon");
	                String display_name=json_data.getString("display_name");

        		    FindCityResult result = new FindCityResult(display_name, Float.parseFloat(lat), Float.parseFloat(lon));
        		    items.add(result);
	            }
	            // Posted only after the whole array parsed; a JSON error leaves the previous list
	            // on screen.
	            runOnUiThread(new Runnable() 
            	{
					@Override
					public void run() 
					{
						displayResult(items);
					}
            	});
		    }
		    catch(JSONException e)
		    {
	           e.printStackTrace();
		    }
		}
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		finally
		{
			// A failed search shows no new result, but Find works again.
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					find.setEnabled(true);
				}
			});
		}
	}
	
	/**
	 * Runs on the UI thread. It swaps in the new list and a new adapter, then hides the soft
	 * keyboard so the results are visible.
	 */
	protected void displayResult(ArrayList<FindCityResult> items) 
	{
		this.items=items;
        m_adapter=new FindCityAdapter(this, R.layout.find_list_row, items);
        setListAdapter(m_adapter);
        find.setEnabled(true);
        
        //hide soft input
        InputMethodManager imm = (InputMethodManager)getSystemService(
      	      Context.INPUT_METHOD_SERVICE);
      	imm.hideSoftInputFromWindow(editFindCity.getWindowToken(), 0);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		// An ArrayAdapter's item id equals its position, so this checks that the tapped row lies
		// within items.
		if(items.size()>id)
		{
			FindCityResult sel=items.get(position);
		    Intent i = new Intent();
		    i.putExtra(SAVE_LAT, sel.getLatitude());
		    i.putExtra(SAVE_LON, sel.getLongitude());
		    setResult(RESULT_OK, i);
	        finish();
		}
	}

	private class FindCityAdapter extends ArrayAdapter<FindCityResult>
	{
        /**
         * Kept so getView reads the same list the adapter was built with.
         */
        private ArrayList<FindCityResult> items;

        public FindCityAdapter(Context context, int textViewResourceId, ArrayList<FindCityResult> items) 
        {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Each row shows only the place's display name in the label view.
                View v = vi.inflate(R.layout.find_list_row, null);
                FindCityResult o = items.get(position);
                if (o != null) 
                {
                        TextView tt = (TextView) v.findViewById(R.id.label);
                        tt.setText(o.getName());
                }
                return v;
        }
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) 
	{
		// Stored as is; findCityAsync uses it directly as the index into its country codes.
		country=pos;
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) 
	{
	}
}
