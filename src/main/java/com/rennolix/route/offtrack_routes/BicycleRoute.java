/*
 * Fetches a bicycle route between two locations from a web routing service and makes it this
 * route's track. getRouteToNetwork starts a worker thread that runs getRouteAsync, which downloads
 * the GeoJSON response, turns its coordinates into a TrackPointList and hands it to routeFound.
 * routeFound swaps the inherited track list under the lock and then fires routeToNetworkFound.
 * setTrackStartOverlay takes the same lock, so the list cannot be replaced while the start overlay
 * is being built from it.
 */
package com.rennolix.route.offtrack_routes;

import android.location.Location;

import com.rennolix.mapoverlay.MylocationToRouteOverlay;
import com.rennolix.route.Route;
import com.rennolix.route.interfaces.RouteEventInterface;
import com.rennolix.route.tracks.TrackPoint;
import com.rennolix.route.tracks.TrackPointList;
import com.google.android.maps.GeoPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BicycleRoute extends Route 
{
	/**
	 * Shared by routeFound and setTrackStartOverlay so that replacing trackPointList and reading
	 * it for the overlay never overlap.
	 */
	private ReentrantLock lock = new ReentrantLock();

	public BicycleRoute(RouteEventInterface routeEventInterface) {
		super(routeEventInterface);
	}

	public void getRouteToNetwork(final Location locationFrom, final Location locationTo)
	{
		// Each call starts its own thread with no cancellation, so if two requests are running,
		// whichever finishes last replaces the track.
		Thread t = new Thread(new Runnable() {
			public void run() {
				getRouteAsync(locationFrom,locationTo);
			}
	 	});
		t.start();
	}
	
	public void routeFound(TrackPointList list) {
		lock.lock();
		trackPointList = list;
		lock.unlock();
		// Runs after the lock is released and, when reached from getRouteAsync, on the worker
		// thread rather than the caller's.
		routeEventInterface.routeToNetworkFound();
	}
	
	private static String convertStreamToString(InputStream is) {
		// Every line read gets a newline appended; on an IOException reading stops and the text
		// collected so far is returned, and the stream is closed in every case.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	protected void getRouteAsync(Location from, Location to)
	{
		// request a bicycle route as geojson from the gosmore routing service
		try {
			String link = "http://www.yournavigation.org/api/1.0/gosmore.php?format=geojson&flat="+from.getLatitude()+"&flon="+from.getLongitude()+"&tlat="+to.getLatitude()+"&tlon="+to.getLongitude()+"&v=bicycle&fast=1&layer=mapnik";
			URL url = new URL(link);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			InputStream inputStream = urlConnection.getInputStream();
			try {
				String response = convertStreamToString(inputStream);
				JSONObject jsonResponse = new JSONObject(response);

				// A missing "coordinates" array throws JSONException, which is caught below.
				JSONArray coordinates = jsonResponse.getJSONArray("coordinates");
				TrackPointList list = new TrackPointList();
				for (int i = 0; i < coordinates.length(); i++) {
                    JSONArray coord = coordinates.getJSONArray(i);
                    // GeoJSON positions are ordered longitude then latitude, so element 1 is
                    // passed as the latitude and element 0 as the longitude.
                    TrackPoint t = new TrackPoint(coord.getDouble(1), coord.getDouble(0));
                    list.add(t);
				}
				// tell app to reload
				routeFound(list);
				// Only this success path reaches routeFound; on any JSON, URL or I/O error the
				// stack trace is printed and no event is fired.
				return;
			} catch (JSONException e) {
				e.printStackTrace();
		    }
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	// Lock so the track list is not replaced by routeFound while the start overlay is set
	@Override
	public void setTrackStartOverlay(MylocationToRouteOverlay mylocToRoute,	GeoPoint location) {
		lock.lock();
		super.setTrackStartOverlay(mylocToRoute, location);
		lock.unlock();
	}

}
