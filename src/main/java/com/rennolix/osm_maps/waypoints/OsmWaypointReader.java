/*
 * Reads the waypoint file through the inputStream supplied by OsmReader: an int record count, then
 * for each record a one-byte name length, the name bytes, and int id, latitude E6 and longitude
 * E6. readAll calls readWayPoint once per record and reports progress after each one, returning
 * whatever it collected when a record fails.
 */
package com.rennolix.osm_maps.waypoints;

import android.content.Context;

import com.rennolix.debug.DebugLogger;
import com.rennolix.osm_fileset_loader.FileSetLoader;
import com.rennolix.osm_maps.OsmReader;
import com.rennolix.route.RouteProgress;
import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.util.ArrayList;

public class OsmWaypointReader extends OsmReader
{

	public OsmWaypointReader(Context context)
	{
		super(context, FileSetLoader.getWayPointFile());
	}

	public ArrayList<OsmWaypoint> readAll(RouteProgress progress)
	{
		ArrayList<OsmWaypoint> retVal = new ArrayList<OsmWaypoint>();

		try
		{
			int len;
			if (inputStream != null)
			{
				len = inputStream.readInt();

				// A negative count is logged and yields an empty list.
				if (len < 0)
				{
					DebugLogger.error("cant read from waypoint file");
					return retVal;
				}
				
				progress.setMax(len);
				int value = 0;
				retVal = new ArrayList<OsmWaypoint>(len);
				// Stops after len records or at the first null record, so the progress value
				// reaches its maximum only on a complete read.
				while (len > 0)
				{
					OsmWaypoint w = readWayPoint();
					if (w == null)
						break;
					retVal.add(w);
					len--;
					value++;
					progress.setValue(value);
				}

			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return retVal;
	}

	private OsmWaypoint readWayPoint()
	{
		OsmWaypoint retval = null;
		try
		{
			if (inputStream != null)
			{
				// read() yields a single byte from 0 to 255, or -1 at end of stream, so a name is
				// at most 255 bytes long and is decoded with the platform default charset.
				int len = inputStream.read();
				if (len < 0)
				{
					DebugLogger.error("cant read from waypoint file");
					return retval;
				}

				byte b[] = new byte[len];
				inputStream.read(b);
				int id = inputStream.readInt();
				int late6 = inputStream.readInt();
				int lone6 = inputStream.readInt();
				retval = new OsmWaypoint(id, new String(b), new GeoPoint(late6, lone6));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return retval;
	}
}
