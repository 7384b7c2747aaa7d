/*
 * Draws a bitmap centred on a map point and rotated by a bearing, but only after show() has been
 * called, since the overlay starts hidden. setPosition, setBearing, show and hide only store
 * state, and the next draw pass reads it. The bearing defaults to 0, so the bitmap is drawn
 * unrotated until setBearing is called.
 */
package com.rennolix.mapoverlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class MylocationArrowOverlay extends Overlay {

	private Bitmap bmp;
	private GeoPoint point;
	private float bearing=0;
	private boolean visible=false;
    public MylocationArrowOverlay(Bitmap bmp,GeoPoint point){
    	this.bmp = bmp;
    	this.point = point;
    	
    }

     @Override
     public void draw(Canvas canvas, MapView mapView, boolean shadow) {
          // Shadow passes draw nothing, so the arrow is painted once per frame.
          if (shadow) return;
           
          super.draw(canvas, mapView, shadow);
          if(visible){
               //---translate the GeoPoint to screen pixels---
               Point screenPts = new Point();
               mapView.getProjection().toPixels(point, screenPts);
                   
               Matrix matrix = new Matrix();
               // Moves the bitmap's top-left corner so that its centre lands on the point. For
               // example, a 40x40 bitmap at screen (100,200) is translated to (80,180). The halves
               // use integer division, so odd sizes are off by half a pixel.
               matrix.setTranslate(screenPts.x-bmp.getWidth()/2,screenPts.y-bmp.getHeight()/2);
               
               // preRotate makes the rotation happen before the translation, turning the bitmap
               // about its own centre (20,20 in the example above) rather than about the screen
               // origin.
               matrix.preRotate(bearing,bmp.getWidth()/2,bmp.getHeight()/2);
               
               canvas.drawBitmap(bmp, matrix ,null);
               
          }
     }
     
     public void setBearing(float bearing){
    	 this.bearing=bearing;
     }
     
     public void setPosition(GeoPoint point){
    	 this.point=point;
     }
     
     public void show(){
    	 this.visible=true;
     }
     
     public void hide(){
    	 this.visible=false;
     }
     

     
}
