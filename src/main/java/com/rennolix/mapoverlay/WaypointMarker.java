/*
 * Draws a waypoint as a scaled bitmap whose bottom centre sits on the waypoint's position, and
 * adds its name when the scale is above 0.3. Unlike OsmWaypointMarker, it has no edit outline and
 * no tap handling.
 */
package com.rennolix.mapoverlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.rennolix.route.waypoints.WayPoint;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class WaypointMarker extends Overlay {

     Bitmap bmp;
     GeoPoint point;
     private float scale = 1.0f;
     private int xsize=0;
     private int ysize=0;
     WayPoint wp;
     private Point myScreenCoords=new Point();
     final int height=60;
     
     public WaypointMarker(Bitmap bmp,WayPoint wp, float scale){
          this.bmp = bmp;
          this.scale = scale;
          this.wp=wp;
          // Converts degrees to microdegrees once, truncating toward zero. The marker keeps this
          // position even if the waypoint's coordinates change later.
          point=new GeoPoint( (int)(wp.getLatitude()*1E6),(int)(wp.getLongitude()*1E6));
     }

     
     @Override
     public void draw(Canvas canvas, MapView mapView, boolean shadow) {
          if (shadow) return;
           
          super.draw(canvas, mapView, shadow);
          mapView.getProjection().toPixels(point, myScreenCoords);
          Matrix matrix = new Matrix();
          matrix.postScale(scale, scale);
          Bitmap resizedBitmap= Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                     matrix, true);

          xsize=resizedBitmap.getWidth();
    	  ysize=resizedBitmap.getHeight();
          
          // Moves the anchor to the top-left corner so the bitmap's bottom centre lands on the
          // point.
          myScreenCoords.x=myScreenCoords.x-xsize/2;
          myScreenCoords.y=myScreenCoords.y-ysize;
          
          
          canvas.drawBitmap(resizedBitmap, myScreenCoords.x,myScreenCoords.y , null);
          
          
          // Labels are skipped at small scales. A null name is shown as "?", using text 30 px
          // times the scale.
          if(scale>0.3){
              String s=wp.getName();
              if(s==null) s="?";
              Paint paint= new Paint();
              paint.setARGB(255, 255, 255, 255);
              paint.setTextSize(30*scale);
              Rect bounds=new Rect();
              paint.getTextBounds(s,0,s.length(),bounds);
              int x=myScreenCoords.x+resizedBitmap.getWidth()/2-bounds.width()/2;
              int y=myScreenCoords.y+resizedBitmap.getHeight()/2+5;
              // Bitmaps taller than 60 px get their label moved down by a quarter of their height.
              if(resizedBitmap.getHeight()>height) y+=resizedBitmap.getHeight()/4;
              canvas.drawText(s,x,y, paint);
          }
     }
}
