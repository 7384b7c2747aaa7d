/*
 * Combines a planned network route with an off-track route that leads back to it. As the
 * RouteEventInterface of both routes, it receives their events, switches currentRoute between them
 * and forwards events to the outer listener. onLocationChanged sends each fix only to
 * currentRoute. isOnTrack, the next trackpoint, the track-start overlay and stop follow
 * currentRoute, while most other queries and edits go straight to the network route. start
 * discards any off-track route and resumes the network route.
 */
package com.rennolix.route;

import android.graphics.Bitmap;
import android.location.Location;

import com.rennolix.debug.DebugLogger;
import com.rennolix.gpx.reader.GpxReader;
import com.rennolix.mapoverlay.MylocationToRouteOverlay;
import com.rennolix.route.bicycle_network_routes.BicycleNetworkRoute;
import com.rennolix.route.interfaces.RouteEventInterface;
import com.rennolix.route.offtrack_routes.BicycleRoute;
import com.rennolix.route.tracks.TrackPoint;
import com.rennolix.route.tracks.TrackPointList;
import com.rennolix.route.waypoints.WayPoint;
import com.rennolix.route.waypoints.WayPointList;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class CombinedBicycleTrack implements RouteEventInterface
{
	/**
	 * Outer listener that receives the forwarded events.
	 */
	private RouteEventInterface routeEventInterface;
	private BicycleNetworkRoute bicycleNetworkRoute;
	private BicycleRoute bicycleRoute;
	/**
	 * The route that receives location fixes; it starts as the network route.
	 */
	private Route currentRoute;
	/**
	 * Last fix passed to onLocationChanged, read by getProgress; null until the first fix arrives.
	 */
	private Location currentLocation;

	public CombinedBicycleTrack(RouteEventInterface routeEventInterface)
	{
		this.routeEventInterface = routeEventInterface;
		bicycleNetworkRoute = new BicycleNetworkRoute(this);
		bicycleRoute = new BicycleRoute(this);
		currentRoute = bicycleNetworkRoute;
	}

	/**
	 * Progress is always measured along the network route, even while the off-track route is being
	 * followed.
	 */
	public Float getProgress()
	{
		return bicycleNetworkRoute.getProgress(currentLocation);
	}

	public String getCurrentWpName()
	{
		return bicycleNetworkRoute.getNextWaypointName();
	}

	public BicycleNetworkRoute getBicycleNetworkRoute()
	{
		return bicycleNetworkRoute;
	}

	public BicycleRoute getBicycleRoute()
	{
		return bicycleRoute;
	}

	@Override
	public void waypointChanged()
	{
		routeEventInterface.waypointChanged();
	}

	/**
	 * A fresh BicycleRoute discards any earlier off-track attempt before requesting a path from
	 * the location to the network's next trackpoint.
	 */
	private void getNewOffTrackRoute(Location location)
	{
		// request a route from the current location back to the network
		bicycleRoute = new BicycleRoute(this);
		bicycleRoute.getRouteToNetwork(location, bicycleNetworkRoute.getNextTrackPoint());
		currentRoute = bicycleRoute;
	}

	/**
	 * Invoked by whichever route went off track. If that was the network route, an off-track route
	 * is started and the listener is told. If it was the off-track route, the code switches back
	 * when the network track is within reach again, and otherwise recomputes the off-track route
	 * without notifying the listener again.
	 */
	@Override
	public void offtrack(Location location)
	{
		// The nearest-trackpoint search runs first, so the target handed to getNewOffTrackRoute is
		// the network point closest to the current position.
		bicycleNetworkRoute.SearchNearestTrackPoint(location);
		bicycleNetworkRoute.updateWaypoint();

		if (currentRoute == bicycleNetworkRoute)
		{
			// we were on the bicyclenetwork
			getNewOffTrackRoute(location);
			routeEventInterface.offtrack(location);
		}
		else
		{
			// we were on offtrack,
			DebugLogger.debugCombinedRoute("we went offtrack at the offtrack route");
			// check if we are still on the network, otherwise just recalc the
			// offtracktrack
			if (bicycleNetworkRoute.isOnTrack(location))
			{
				// setOnTrack copies the index just found by the search into lastOnTrackIndex, so
				// the network route's next fix searches onward from there.
				bicycleNetworkRoute.setOnTrack();
				bicycleNetworkRoute.updateWaypoint();

				currentRoute = bicycleNetworkRoute; // next onlocation location
													// dispatches to the network
													// route
				bicycleRoute.setFinished(); // we no longer need the offtrack
											// route

				routeEventInterface.ontrack(location);
			}
			else
			{
				// off track, request new offtrack
				getNewOffTrackRoute(location);
			}
		}
	}

	@Override
	public void ontrack(Location location)
	{
		bicycleNetworkRoute.updateWaypoint();
		routeEventInterface.ontrack(location);
	}

	@Override
	public void destinationReached(Location location)
	{
		// Reaching the end of the off-track route means the rider is back at the network, not at
		// the final destination.
		if (currentRoute == bicycleRoute)
		{
			/*
			 * it was not the real destination, switch back to the on-track
			 * mode
			 */
			currentRoute = bicycleNetworkRoute;
			bicycleRoute = new BicycleRoute(this);
			bicycleNetworkRoute.setOnTrack();
			// Feeding the location straight into the network route updates its index at once
			// rather than waiting for the next fix.
			bicycleNetworkRoute.onLocationChanged(location);
			bicycleNetworkRoute.updateWaypoint();
			routeEventInterface.ontrack(location);
		}
		else
		{
			/*
			 * the end of the network route was reached
			 */
			routeEventInterface.destinationReached(location);
		}

	}

	@Override
	public void routeToNetworkFound()
	{
		// we got a route to the network, begin navigation on it
		routeEventInterface.routeToNetworkFound();
	}

	public void onLocationChanged(Location location)
	{
		currentLocation = location;
		currentRoute.onLocationChanged(location);
	}

	/**
	 * Replacing the off-track route and pointing currentRoute at the network route ensures a
	 * restart never resumes an old detour.
	 */
	public void start()
	{
		bicycleRoute = new BicycleRoute(this); // make sure we have a new one
		currentRoute = bicycleNetworkRoute;
		bicycleNetworkRoute.start();
	}

	public void stop()
	{
		currentRoute.stop();
	}

	public String getNextWaypointName()
	{
		return bicycleNetworkRoute.getNextWaypointName();
	}

	/**
	 * Parses the GPX file into the network route through GpxReader. routeLoaded fires only after a
	 * successful parse; on any parser or I/O error the exception is printed and the listener is
	 * not notified.
	 */
	public void loadRouteFromGpx(String path)
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// GpxReader matches tags on their local names
		spf.setNamespaceAware(true);
		try
		{
			// gpx files need no external entities
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = spf.newSAXParser();
			saxParser.parse(new File(path), new GpxReader(bicycleNetworkRoute));
			routeEventInterface.routeLoaded();
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void saveRouteToGpx(String path)
	{
		bicycleNetworkRoute.save(path);
	}

	@Override
	public void routeLoaded()
	{
		routeEventInterface.routeLoaded();
	}

	public void setWaypointWarningDistance(float distanceMeters)
	{
		bicycleNetworkRoute.setWaypointWarningDistance(distanceMeters);
	}

	public Boolean hasTrackpoints()
	{
		return bicycleNetworkRoute.hasTrackpoints();
	}

	public boolean isOnTrack()
	{
		return currentRoute.isOnTrack();
	}

	public List<Float> getVisibleTrack()
	{
		return bicycleNetworkRoute.getVisibleTrack();
	}

	public void deleteLastWaypoint()
	{
		bicycleNetworkRoute.deleteLastWaypoint();
	}

	public boolean hasWaypoints()
	{
		return bicycleNetworkRoute.hasWaypoints();
	}

	public float GetTrackLength()
	{
		return bicycleNetworkRoute.GetTrackLength();
	}

	public String getWayPointString()
	{
		return bicycleNetworkRoute.getWayPointString();
	}

	public WayPointList.WaypointBoundaries getWaypointBounds()
	{
		return bicycleNetworkRoute.getWaypointBounds();
	}

	public TrackPointList.TrackpointBoundaries getTrackpointBounds()
	{
		return bicycleNetworkRoute.getTrackpointBounds();
	}

	public void setTrackStartOverlay(MylocationToRouteOverlay mylocToRoute, GeoPoint myLocation)
	{
		currentRoute.setTrackStartOverlay(mylocToRoute, myLocation);
	}

	public boolean hasNextTrackpoint()
	{
		return currentRoute.hasNextTrackpoint();
	}

	public TrackPoint getNextTrackPoint()
	{
		return currentRoute.getNextTrackPoint();
	}

	/**
	 * Both routes add their tracks, the network route first.
	 */
	public void addNavigationTrackOverlaysUI(List<Overlay> mapOverlays)
	{
		bicycleNetworkRoute.addNavigationTrackOverlaysUI(mapOverlays);
		bicycleRoute.addNavigationTrackOverlaysUI(mapOverlays);
	}

	public void addWaypointOverlays(List<Overlay> mapOverlays, Bitmap bmp, Bitmap bmp_start, Bitmap bmp_stop)
	{
		bicycleNetworkRoute.addWaypointOverlays(mapOverlays, bmp, bmp_start, bmp_stop);
	}

	public TrackPointList getTrackPointList()
	{
		return bicycleNetworkRoute.getTrackPointList();
	}

	public WayPointList getWayPointList()
	{
		return bicycleNetworkRoute.getWayPointList();
	}

	public int getNextWaypointIndex()
	{
		return bicycleNetworkRoute.getNextWaypointIndex();
	}

	public ArrayList<WayPoint> getDrivePoints()
	{
		return bicycleNetworkRoute.getDrivePoints();
	}

	public void setFirstWayPoint(long l)
	{
		bicycleNetworkRoute.setFirstWayPoint(l);
	}
}
