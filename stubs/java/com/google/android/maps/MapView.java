/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves. It draws no
 * tiles: a plain background with the overlays over it. It keeps the centre and zoom level, gives a
 * Web Mercator projection of 256-pixel tiles, and hands a tap to its overlays, top one first.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private volatile GeoPoint center = new GeoPoint(0, 0);
	private volatile int zoom = MIN_ZOOM;
	private ZoomButtonsController zoomButtonsController;
	private boolean builtInZoomControls = false;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	void setCenter(GeoPoint point) {
		center = point;
		postInvalidate();
	}

	int setZoom(int zoomLevel) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		postInvalidate();
		return zoom;
	}

	/** Microdegrees of latitude from the top to the bottom edge; 0 before layout. */
	public int getLatitudeSpan() {
		return getLatitudeSpan(zoom);
	}

	public int getLongitudeSpan() {
		return getLongitudeSpan(zoom);
	}

	int getLatitudeSpan(int zoomLevel) {
		if (getHeight() == 0)
			return 0;
		double cy = latToY(center.getLatitudeE6(), zoomLevel);
		return (int) ((yToLat(cy - getHeight() / 2.0, zoomLevel) - yToLat(cy + getHeight() / 2.0, zoomLevel)) * 1E6);
	}

	int getLongitudeSpan(int zoomLevel) {
		return (int) (getWidth() / worldSize(zoomLevel) * 360E6);
	}

	/** With built-in zoom controls on, a touch shows the zoom buttons. */
	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public ZoomButtonsController getZoomButtonsController() {
		if (zoomButtonsController == null) {
			zoomButtonsController = new ZoomButtonsController(this);
			zoomButtonsController.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
				@Override
				public void onZoom(boolean zoomIn) {
					setZoom(zoom + (zoomIn ? 1 : -1));
				}

				@Override
				public void onVisibilityChanged(boolean visible) {
				}
			});
		}
		return zoomButtonsController;
	}

	public Projection getProjection() {
		return new Projection() {
			@Override
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null)
					out = new Point();
				out.x = (int) Math.round(lonToX(in.getLongitudeE6(), zoom) - lonToX(center.getLongitudeE6(), zoom) + getWidth() / 2.0);
				out.y = (int) Math.round(latToY(in.getLatitudeE6(), zoom) - latToY(center.getLatitudeE6(), zoom) + getHeight() / 2.0);
				return out;
			}

			@Override
			public GeoPoint fromPixels(int x, int y) {
				double wx = lonToX(center.getLongitudeE6(), zoom) + x - getWidth() / 2.0;
				double wy = latToY(center.getLatitudeE6(), zoom) + y - getHeight() / 2.0;
				return new GeoPoint((int) Math.round(yToLat(wy, zoom) * 1E6), (int) Math.round((wx / worldSize(zoom) * 360 - 180) * 1E6));
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(236, 232, 220));
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, true);
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only down and up are handled, so a drag moves nothing, unlike the Maps API, which pans
		// the map; every up counts as a tap at its point, even at the end of a drag.
		if (event.getAction() == MotionEvent.ACTION_DOWN && builtInZoomControls) {
			getZoomButtonsController().setVisible(true);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(p, this))
					break;
			}
		}
		return true;
	}

	private static double worldSize(int zoomLevel) {
		return 256.0 * (1 << zoomLevel);
	}

	private static double lonToX(int lonE6, int zoomLevel) {
		return (lonE6 / 1E6 + 180) / 360 * worldSize(zoomLevel);
	}

	private static double latToY(int latE6, int zoomLevel) {
		double lat = Math.toRadians(latE6 / 1E6);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize(zoomLevel);
	}

	private static double yToLat(double y, int zoomLevel) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize(zoomLevel)))));
	}
}
