/*
 * Draws a straight line from the current location to the route's start point. The line is solid
 * when setOnTrack(true) was last set and dashed otherwise, and both share the same translucent red
 * colour and 10 px width. Both points start at (0,0) and the overlay starts hidden, so callers
 * should set both points before calling show().
 */
package com.rennolix.mapoverlay;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;

import com.rennolix.route.tracks.TrackPoint;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class MylocationToRouteOverlay extends Overlay {

	/**
	 * Both endpoints are in microdegrees and stay at (0,0) until their setters run.
	 */
	GeoPoint currentLocation=new GeoPoint(0, 0);
	GeoPoint routeStart=new GeoPoint(0, 0);
	boolean ontrack=false;
	boolean visible=false;
	Paint paint=new Paint();
	Paint dashedPaint= new Paint();
	
    public MylocationToRouteOverlay(){
    	
    	paint.setARGB(200, 255, 0, 0);
    	dashedPaint.setARGB(200, 255, 0, 0);
		paint.setStrokeWidth(10);
		dashedPaint.setStrokeWidth(10);
		// The dash pattern is 10 px drawn, then 10 px skipped, starting at phase 0.
		dashedPaint.setPathEffect(new DashPathEffect(new float[]{10,10},0));
    	
    }

     @Override
     public void draw(Canvas canvas, MapView mapView, boolean shadow) {
          if (shadow) return;
           
          super.draw(canvas, mapView, shadow);
          if(visible){
               //---translate the GeoPoint to screen pixels---
               Point screenPts = new Point(), screenPts2= new Point();
               
               mapView.getProjection().toPixels(currentLocation, screenPts);
               mapView.getProjection().toPixels(routeStart, screenPts2);
               
               // The solid line means on track; the dashed line means off track.
               if(ontrack){
            	   canvas.drawLine(screenPts.x, screenPts.y, screenPts2.x, screenPts2.y, paint);  
               }else{
            	   canvas.drawLine(screenPts.x, screenPts.y, screenPts2.x, screenPts2.y, dashedPaint);  
               }
               
                  
          }
     }
    
     
     public void setCurrentLocation(GeoPoint g){
    	 this.currentLocation=g;
     }

     public void setRouteStart(TrackPoint routeStart){
    	 // Converts degrees to the integer microdegrees GeoPoint needs. The cast truncates toward
    	 // zero, so 52.5123456 becomes 52512345, losing the fraction of a microdegree.
    	 this.routeStart= new GeoPoint( (int)(routeStart.getLatitude()*1E6),(int)(routeStart.getLongitude()*1E6) );
     }
     
     public void setOnTrack(boolean ontrack){
    	 this.ontrack=ontrack;
     }
     
     public void show(){
    	 this.visible=true;
     }
     
     public void hide(){
    	 this.visible=false;
     }
     
}
