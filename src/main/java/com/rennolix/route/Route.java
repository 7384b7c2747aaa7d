/*
 * Follows a list of TrackPoints against location fixes with a two-state OnTrack/OffTrack machine.
 * onLocationChanged calls processLocation, which calls doStateAction; that searches forward from
 * the last known index for a nearby segment, updates currentIndex and lastOnTrackIndex, and fires
 * ontrack or offtrack. processLocation then reports destinationReached when an on-track fix is
 * near the last point. Leaving needs more than 300 m and rejoining less than 250 m, so the state
 * does not flicker at the boundary.
 */
package com.rennolix.route;

import android.location.Location;

import com.rennolix.gpx.writer.GpxWriter;
import com.rennolix.mapoverlay.MylocationToRouteOverlay;
import com.rennolix.route.interfaces.RouteEventInterface;
import com.rennolix.route.tracks.OfftrackDistanceCalc;
import com.rennolix.route.tracks.TrackPoint;
import com.rennolix.route.tracks.TrackPointList;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import java.util.List;

public class Route
{
	private enum TrackState
	{
		OffTrack, OnTrack,
	};

	protected RouteEventInterface routeEventInterface;

	/* within this distance of the last track point the destination is reached */
	private static final float ENDPOINT_DISTANCE = 300;

	private static final float MAX_INCREMENT_LOOKAHEAD_DISTANCE = 500; // 500 mtr
	private static final float MAX_OFFTRACK_LOOKAHEAD_DISTANCE = 10000; // 10km
	private static final float OFFTRACK_DISTANCE = 300; // we are off track with
														// bigger error
	private static final float ONTRACK_DISTANCE = 250; // smaller to get stable states
	protected TrackPointList trackPointList;
	/**
	 * Index of the start point of the segment being followed; -1 until a segment has matched.
	 * lastOnTrackIndex is where on-track searches begin.
	 */
	protected int currentIndex = -1;
	protected int lastOnTrackIndex = -1;
	private TrackState state = TrackState.OnTrack;
	protected boolean networkRoute = false;

	public Route(RouteEventInterface r_eventInterface)
	{
		routeEventInterface = r_eventInterface;
		trackPointList = new TrackPointList();

		currentIndex = -1;
		lastOnTrackIndex = -1;
		state = TrackState.OnTrack; // start with OnTrack navigating, it will
									// correct itself if the track is off
	}

	public boolean isOnTrack()
	{
		return this.state == TrackState.OnTrack;
	}

	public void setOnTrack()
	{
		state = TrackState.OnTrack;
		lastOnTrackIndex = currentIndex;
	}

	public void add(TrackPoint tp)
	{
		trackPointList.add(tp);
	}

	public void addNavigationTrackOverlaysUI(List<Overlay> mapOverlays)
	{
		trackPointList.addNavigationOverlays(mapOverlays, this);
	}

	public TrackPointList.TrackpointBoundaries getTrackpointBounds()
	{
		return trackPointList.getBounds();
	}

	public TrackPointList getTrackPointList()
	{
		return trackPointList;
	}

	public void save(GpxWriter wr)
	{
		wr.startTrack();
		trackPointList.write(wr);
		wr.stopTrack();
	}

	public float GetTrackLength()
	{
		return trackPointList.getTrackLength();
	}

	/**
	 * Fraction of the total length: the summed track distance up to currentIndex plus getDistance
	 * from the location to that point, divided by the total; e.g. 4,000 m plus 500 m on a 10,000 m
	 * track gives 0.45. An index of -1 or a zero-length track yields 0.
	 */
	public Float getProgress(Location currentLocation)
	{
		float progress = 0;
		float totalLength = trackPointList.getTrackLength();
		if (totalLength > 0)
		{
			float progressSegment = 0;
			float progressTrack = 0;
			if (this.currentIndex >= 0)
			{
				progressSegment = this.trackPointList.getDistance(currentLocation, this.currentIndex);

				if (this.currentIndex > 0)
				{
					progressTrack = this.trackPointList.calculateSumTrackDistance(0, currentIndex);
				}
			}
			progress = (progressTrack + progressSegment) / totalLength;
		}
		return progress;
	}

	/**
	 * State changes before the listener is notified, so a listener calling isOnTrack sees the new
	 * state; offTrack follows the same order.
	 */
	protected void onTrack(Location location)
	{
		state = TrackState.OnTrack;
		routeEventInterface.ontrack(location);
	}

	protected void offTrack(Location location)
	{
		state = TrackState.OffTrack;

		routeEventInterface.offtrack(location);
	}

	/**
	 * Walks the segments i to i+1 from startIndex and keeps the closest one under maxDistance. It
	 * stops at the first segment under the limit that is not closer than the best so far, or once
	 * summed segment lengths exceed the look-ahead, with at least two segments checked. E.g.
	 * distances 120, 80 and 95 against 250 return the second segment and stop at the third. It
	 * returns -1 when nothing is under the limit or the list has fewer than two points.
	 */
	private int getOnTrackIndex(Location myLoc, int startIndex, float maxLookAheadDistance, float maxDistance)
	{
		int foundIndex = -1;
		float currentSumDistance = 0;
		float currentOfftrackDistance = maxDistance;

		int LastTrackPointIndex = trackPointList.size() - 1;
		int startSearchIndex = Math.max(startIndex, 0);

		for (int i = startSearchIndex; i < LastTrackPointIndex; i++)
		{
			OfftrackDistanceCalc odc = trackPointList.getOfftrackDistance(myLoc, i, i + 1);
			currentSumDistance += odc.getDistanceBetweenPoints();
			float offtrackDistance = odc.getOfftrackDistance();

			if (offtrackDistance < maxDistance)
			{
				if (offtrackDistance < currentOfftrackDistance)
				{
					currentOfftrackDistance = offtrackDistance;
					foundIndex = i;
				}
				else
				{
					break;
				}
			}

			if (currentSumDistance > maxLookAheadDistance)
			{
				if (i > startSearchIndex)
				{
					break;
				}
			}
		}

		return foundIndex;
	}

	/**
	 * A wide search of up to 10 km from lastOnTrackIndex, used to resynchronise after leaving the
	 * track.
	 */
	public void SearchNearestTrackPoint(Location myLoc)
	{
		int startIndex = Math.max(0, lastOnTrackIndex);
		int LastTrackPointIndex = trackPointList.size() - 1;
		TrackPointList.OffTrackDistance offtrackDistance = trackPointList.FindClosestTrackIndex(startIndex, LastTrackPointIndex, myLoc, MAX_OFFTRACK_LOOKAHEAD_DISTANCE);
		// do not update the index when we have not yet found a track-point, it would be 0
		if (currentIndex >= 0 || offtrackDistance.getIndex() != 0)	
			this.currentIndex = offtrackDistance.getIndex();
	}

	/**
	 * Checks against the 250 m rejoin limit from currentIndex without changing any state.
	 */
	public boolean isOnTrack(Location myLoc)
	{
		return getOnTrackIndex(myLoc, this.currentIndex, MAX_INCREMENT_LOOKAHEAD_DISTANCE, ONTRACK_DISTANCE) != -1;
	}

	private void doStateAction(Location myLoc)
	{
		switch (this.state)
		{
		case OffTrack:
			// The off-track case searches from currentIndex against 250 m, while the on-track case
			// searches from lastOnTrackIndex against 300 m; at 270 m an on-track route stays on
			// and an off-track route stays off.
			int index = getOnTrackIndex(myLoc, this.currentIndex, MAX_INCREMENT_LOOKAHEAD_DISTANCE, ONTRACK_DISTANCE);
			if (index != -1)
			{
				this.lastOnTrackIndex = index;
				this.currentIndex = index;
				onTrack(myLoc);
			}
			break;

		case OnTrack:
			index = getOnTrackIndex(myLoc, this.lastOnTrackIndex, MAX_INCREMENT_LOOKAHEAD_DISTANCE, OFFTRACK_DISTANCE);
			if (index != -1)
			{
				this.lastOnTrackIndex = index;
				this.currentIndex = index;
			}
			else
			{
				offTrack(myLoc);
			}
			break;
		}
	}

	private void processLocation(Location myLoc)
	{
		doStateAction(myLoc);

		// hasNextTrackpoint is false only once currentIndex reaches size-2, so nextTp is the last
		// point; e.g. size 10 and index 8 give index 9. A route that has just gone off track has
		// not reached its end, even when the listener has finished it.
		if (isOnTrack() && !hasNextTrackpoint())
		{
			TrackPoint nextTp = getNextTrackPoint();
			if ((nextTp.distanceTo(myLoc) < ENDPOINT_DISTANCE))
			{
				routeEventInterface.destinationReached(myLoc);
			}
		}
	}

	public void onLocationChanged(Location myLoc)
	{
		if (hasTrackpoints())
			processLocation(myLoc);
	}

	/**
	 * currentIndex + 1 is clamped to the last point, so -1 gives 0; with an empty list no clamp is
	 * applied.
	 */
	public int getNextTrackpointIndex()
	{
		int nextTpIndex = this.currentIndex + 1;
		if (this.trackPointList.size() > 0)
			nextTpIndex = Math.min(nextTpIndex, this.trackPointList.size() - 1);

		return nextTpIndex;
	}

	public boolean hasTrackpoints()
	{
		return this.trackPointList.size() > 0;
	}

	public boolean hasNextTrackpoint()
	{
		return this.currentIndex < this.trackPointList.size() - 2;
	}

	public TrackPoint getNextTrackPoint()
	{
		return this.trackPointList.get(getNextTrackpointIndex());
	}

	public void stop()
	{

	}

	/**
	 * Shows the line from the current location to the next trackpoint with the current on/off
	 * state, or hides it when the track is empty.
	 */
	public void setTrackStartOverlay(MylocationToRouteOverlay mylocToRoute, GeoPoint myLocation)
	{
		if (this.hasTrackpoints())
		{
			mylocToRoute.setOnTrack(this.state == TrackState.OnTrack);
			mylocToRoute.setCurrentLocation(myLocation);
			mylocToRoute.setRouteStart(getNextTrackPoint());
			mylocToRoute.show();
		}
		else
			mylocToRoute.hide();
	}

	public boolean isNetworkRoute()
	{
		return networkRoute;
	}

	/**
	 * Moves both indices to the last point, so hasNextTrackpoint returns false and
	 * getNextTrackPoint returns the final point.
	 */
	public void setFinished()
	{
		this.lastOnTrackIndex = trackPointList.size() - 1;
		this.currentIndex = trackPointList.size() - 1;
	}
}
