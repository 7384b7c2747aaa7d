/*
 * Draws the part of a route not yet reached as a red polyline through the given nodes. It starts
 * at the index that route.getNextTrackpointIndex() returns on each draw, so the line shortens as
 * that index advances. A filled dot marks the node at that index. The node list and the route must
 * use the same indexing.
 */
package com.rennolix.mapoverlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.rennolix.route.Route;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

public class NavigationTrackOverlay extends Overlay {

	private List<GeoPoint> nodes;
	private Route route;
	
    public NavigationTrackOverlay(List<GeoPoint> nodes,Route routelist){
    	this.nodes=nodes;
    	this.route=routelist;
    }

     @Override
     public void draw(Canvas canvas, MapView mapView, boolean shadow) {
          if (shadow) return;
           
          // The index is read fresh on every frame. If it is at or past nodes.size(), the loop
          // does not run and nothing is drawn.
          int nextTrackpointIndex=route.getNextTrackpointIndex();
          
          super.draw(canvas, mapView, shadow);
          //---translate the GeoPoint to screen pixels---
          Paint paint=new Paint();
          
          paint.setARGB(200, 255, 0, 0);
		  paint.setStrokeWidth(10);
		  Point screenPts1=new Point();
		  Point screenPts2=new Point();
		  
		  for(int i=nextTrackpointIndex;i<nodes.size();i++){
			  // screenPts1 takes the previous node's pixels before screenPts2 is overwritten. On
			  // the first pass it holds (0,0), which is never drawn.
			  screenPts1.set(screenPts2.x,screenPts2.y);
			  
			  mapView.getProjection().toPixels(nodes.get(i), screenPts2);
			  // The first node only seeds the previous point; segments begin with the second node.
			  if(i!=nextTrackpointIndex){
				  canvas.drawLine(screenPts1.x, screenPts1.y, screenPts2.x, screenPts2.y, paint);
                  // On the first segment, screenPts1 is the node at the next-trackpoint index, so
                  // a circle of radius 5 px is filled there.
                  if(i==nextTrackpointIndex+1){
                	  canvas.drawArc(new RectF(screenPts1.x-5,screenPts1.y-5,screenPts1.x+5,screenPts1.y+5), 0, 360, true, paint);
                  }
			  }
		  }
		   
          
     }
     

     
}
