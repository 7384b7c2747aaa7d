/*
 * Draws a list of map points as one translucent blue polyline with a stroke width chosen by the
 * caller. Screen positions are recomputed on every draw, so the line follows panning and zooming.
 * A list with fewer than two points draws nothing.
 */
package com.rennolix.mapoverlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

public class OsmBicycleTrackOverlay extends Overlay {

	private List<GeoPoint> nodes;
	private int width;
	
    public OsmBicycleTrackOverlay(List<GeoPoint> nodes,int width){
    	this.width = width;
    	this.nodes=nodes;
    }

     @Override
     public void draw(Canvas canvas, MapView mapView, boolean shadow) {
          if (shadow) return;
           
          super.draw(canvas, mapView, shadow);
          //---translate the GeoPoint to screen pixels---
          Point screenPts1=new Point();
		  Point screenPts2=new Point();
		  Paint paint=new Paint();
		  paint.setARGB(128,0, 0, 255);
		  paint.setStrokeWidth(width);
		  
		  for(int i=0;i<nodes.size();i++){
			  // Keeps the previous point's pixels so each segment joins consecutive nodes.
			  screenPts1.set(screenPts2.x,screenPts2.y);
			  
			  mapView.getProjection().toPixels(nodes.get(i), screenPts2);
			  // Index 0 has no predecessor, so it only seeds the first segment.
			  if(i!=0){
				  canvas.drawLine(screenPts1.x, screenPts1.y, screenPts2.x, screenPts2.y, paint);
                  
			  }
		  }
		   
          
     }
     

     
}
