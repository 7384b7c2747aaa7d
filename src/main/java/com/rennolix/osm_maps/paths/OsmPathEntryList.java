/*
 * Holds every path entry read from the paths file and answers lookups over it. The flags and the
 * progress object let other callers watch the load.
 */
package com.rennolix.osm_maps.paths;

import android.content.Context;

import com.rennolix.osm_maps.waypoints.OsmWaypoint;
import com.rennolix.route.RouteProgress;

import java.util.ArrayList;
import java.util.List;

public class OsmPathEntryList {
		
		protected boolean pathsRead = false;
		/**
		 * Set to true only while readAllPaths runs.
		 */
		protected boolean pathsReading = false;
		
		RouteProgress progress = new RouteProgress(0, 0);
		protected ArrayList<OsmPathEntry> osmPathEntries = new ArrayList<OsmPathEntry>();
		
	
		// constructor
		public OsmPathEntryList(){	}
		
		public ArrayList<OsmPathEntry> getPaths(){
			
			return(osmPathEntries);
		}
		
		/**
		 * Blocks until the whole file is read, then replaces the list rather than adding to it.
		 */
		public void readAllPaths(Context context) {	
			
			pathsReading = true;
			
			OsmPathReader pathReader = new OsmPathReader(context);
			osmPathEntries = pathReader.readAll(progress);
			
			pathReader.close();
			
			pathsRead = true;
			pathsReading = false;
		}

		public boolean isPathsRead() {
			return pathsRead;
		}
		
		public boolean isPathsReading() {
			return pathsReading;
		}
		
		/**
		 * Matches one direction only: a path stored as 5 to 9 is not found when called with 9 and
		 * 5.
		 */
		public OsmPathEntry findPath(int wpid1, int wpid2){
			
			for (OsmPathEntry p : osmPathEntries)
			{
				if (p != null && p.getStart() == wpid1 && p.getStop() == wpid2)	
					return p;
			}
			
			return null;
		}
		
		/**
		 * A path is kept if its start or its stop is a visible waypoint. The break adds each path
		 * at most once, even when both ends are visible. A null list gives an empty result.
		 */
		public List<OsmPathEntry> getPaths(List<OsmWaypoint> visibleWaypoints){
			
			ArrayList<OsmPathEntry> pathsInRange = new ArrayList<OsmPathEntry>();
			
            if (visibleWaypoints != null)
            {
            	for(OsmPathEntry p : osmPathEntries){
        			for(OsmWaypoint wp : visibleWaypoints){
        				if (wp != null && p != null)
        				{
	        				if (p.getStart() == wp.getId()){
	        					pathsInRange.add(p);
	        					break;
	        				}       	            				
	        				if (p.getStop() == wp.getId()){
	        					pathsInRange.add(p);
	        					break;
	        				}
        				}
        			}
        		}
            }
            
            return pathsInRange;
		}
		
		public RouteProgress getProgress() {
	        return progress;
	    }
	}
