/*
 * Callbacks for map data finishing loading and for track edit mode switching.
 */
package com.rennolix.osm_maps.interfaces;

public interface OsmMapDataListener {
	void mapDataLoaded();   
    void trackEditModeChanged(boolean trackEditModeActive);
}
