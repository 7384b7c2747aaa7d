/*
 * Draws one waypoint as a scaled bitmap whose bottom centre sits on the waypoint's location. It
 * adds a red outline in edit mode, and adds the waypoint's name when the scale is above 0.3. draw
 * stores the bitmap's top-left pixel and size in fields, and onTap tests taps against those.
 * Before the first draw the fields are zero, so no tap can match. A matching tap is passed to the
 * listener and consumed.
 */
package com.rennolix.mapoverlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.rennolix.mapoverlay.interfaces.WaypointListener;
import com.rennolix.osm_maps.waypoints.OsmWaypoint;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class OsmWaypointMarker extends Overlay {

     private Bitmap bmp;
     private WaypointListener mylistener;
     private float scale = 1.0f;
     private int xsize=0;
     private int ysize=0;
     private OsmWaypoint wp;
     private Point myScreenCoords=new Point();
     private boolean editMode;
     private Paint paint=new Paint();
     /**
      * This pixel height is the threshold above which the label is pushed further down the bitmap.
      */
     private final int height=60;
     
     public OsmWaypointMarker(WaypointListener mylistener, Bitmap bmp,OsmWaypoint wp, float scale, boolean editMode){
          this.bmp = bmp;
          this.scale = scale;
          this.wp=wp;
          this.mylistener=mylistener;
    	  this.editMode = editMode;

          paint.setColor(Color.RED);
          paint.setStyle(Paint.Style.STROKE);
    	  paint.setStrokeWidth(5);
     }

     
     @Override
     public void draw(Canvas canvas, MapView mapView, boolean shadow) {
          if (shadow) return;
           
          super.draw(canvas, mapView, shadow);
          mapView.getProjection().toPixels(wp.getLocation(), myScreenCoords);
          
          Matrix matrix = new Matrix();
          matrix.postScale(scale, scale);
          // A scaled copy of the bitmap is created on every draw.
          Bitmap resizedBitmap= Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                     matrix, true);

          xsize=resizedBitmap.getWidth();
    	  ysize=resizedBitmap.getHeight();
          
          // Shifts the anchor to the top-left corner so the bitmap's bottom centre sits on the
          // location. For example, a 40x60 bitmap at scale 0.5 becomes 20x30, and a point at
          // (100,200) gives a top-left of (90,170).
          myScreenCoords.x=myScreenCoords.x-xsize/2;
          myScreenCoords.y=myScreenCoords.y-ysize;
          
          
          canvas.drawBitmap(resizedBitmap, myScreenCoords.x,myScreenCoords.y , null);
          
          if(editMode){
        	  // The outline rectangle is built at the origin and then offset, so it exactly covers
        	  // the drawn bitmap.
        	  Rect r= new Rect(0,0,xsize,ysize);
        	  r.offset(myScreenCoords.x, myScreenCoords.y);
        	  canvas.drawRect(r,paint);
          }
          
          if(scale> 0.3){
              String s=wp.getName();
              // A waypoint without a name is labelled "?".
              if(s==null) s="?";
              Paint paint= new Paint();
              paint.setARGB(255, 255, 255, 255);
              paint.setTextSize(30*scale);
              Rect bounds=new Rect();
              paint.getTextBounds(s,0,s.length(),bounds);
              // x centres the text horizontally on the bitmap. y places the baseline 5 px below
              // the bitmap's vertical middle.
              int x=myScreenCoords.x+resizedBitmap.getWidth()/2-bounds.width()/2;
              int y=myScreenCoords.y+resizedBitmap.getHeight()/2+5;
              // Bitmaps taller than 60 px move the text down a further quarter of their height.
              // For example, an 80 px bitmap with its top at 100 gives y = 100 + 40 + 5 + 20 =
              // 165.
              if(resizedBitmap.getHeight()>height) y+=resizedBitmap.getHeight()/4;
              canvas.drawText(s,x,y, paint);
          }
     }
     
     @Override
     public boolean onTap(GeoPoint p, MapView mapView) {
          boolean returnValue = false;
          Point pixel= new Point();
          mapView.getProjection().toPixels(p, pixel);
          // The hit box spans one bitmap width and one bitmap height on each side of the drawn
          // top-left corner, so it is twice the bitmap's size in each direction.
          if ((pixel.x > myScreenCoords.x-xsize) && (pixel.x < myScreenCoords.x + xsize) &&
               (pixel.y >  myScreenCoords.y-ysize) && (pixel.y < myScreenCoords.y + ysize)) {
        	  mylistener.onTap(wp);
               returnValue = true;
          } else {
               // Taps outside the box are left to the base Overlay handling.
               returnValue = super.onTap(p, mapView);
          }
           
          return returnValue;
     }
}
