/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: a layer drawn
 * over the map that may take taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when this overlay took the tap; the map then offers it to no other overlay. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
