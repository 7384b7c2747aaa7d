/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: moves and
 * zooms its MapView, without animation.
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	/** Takes the highest zoom level at which the spans fit in the view; no change before layout. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (mapView.getWidth() == 0 || mapView.getHeight() == 0)
			return;
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM && (mapView.getLatitudeSpan(zoom) < latSpanE6
				|| mapView.getLongitudeSpan(zoom) < lonSpanE6)) {
			zoom--;
		}
		mapView.setZoom(zoom);
	}
}
