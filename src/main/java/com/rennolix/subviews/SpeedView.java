package com.rennolix.subviews;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.rennolix.R;

/**
 * Speedometer view that represents the speed
 *
 */
public class SpeedView extends View{
	/** constant max speed 40 */
	private static final double MAX_SPEED_40 = 40d;
	/** constant max speed 60 */
	private static final double MAX_SPEED_60 = 60d;
	
	/** bitmap for the background */
	private Bitmap bmpSpeedo;
	/** bitmap fot the needle */
	private Bitmap bmpNeedle;
	/** speed - by default 0 */
	private double speed = 0d;
	/** matrix used for the needle */
	private Matrix matrix = new Matrix();
	/** Degree per kilometer */
	private double degreePerKm;
	
	/**
	 * The view starts on the 60 km/h dial, because false is passed here.
	 */
	public SpeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// init some default stuff
		setMaxSpeedParams(false);
		
	}
	/**
	 * Set the max speed (1kreis - 40km/h or 60km/h)
	 * @param max40
	 */
	public void setMaxSpeed(Boolean max40){
		this.setMaxSpeedParams(max40);
		invalidate();//redraw
	}
	/**
	 * Set the max speed private method
	 * @param max40
	 */
	private void setMaxSpeedParams(Boolean max40){
		// read the configuration
		Resources res = getResources();
		// Bitmaps match the orientation at the time of the call. Calling setMaxSpeed again reloads
		// them.
		Configuration cfg = res.getConfiguration();
		
		// Load Bitmap depending on the screen rotation and the max speed
		if (max40) {
			// This gives 9 degrees per km/h, so 20 km/h turns the needle 180 degrees. Speeds above
			// 40 go past a full turn.
			degreePerKm = 360d/MAX_SPEED_40; // calculate the degree of turning
			if(cfg.orientation == Configuration.ORIENTATION_PORTRAIT){
				bmpSpeedo = BitmapFactory.decodeResource(getResources(), R.drawable.speedo_40);
			}else{
				bmpSpeedo = BitmapFactory.decodeResource(getResources(), R.drawable.speedo_40_land);
			}
		}else{
			// This gives 6 degrees per km/h, so 30 km/h turns the needle 180 degrees.
			degreePerKm = 360d/MAX_SPEED_60; // calculate the degree of turning
			if(cfg.orientation == Configuration.ORIENTATION_PORTRAIT){
				bmpSpeedo = BitmapFactory.decodeResource(getResources(), R.drawable.speedo_60);
			}else{
				bmpSpeedo = BitmapFactory.decodeResource(getResources(), R.drawable.speedo_60_land);
			}
		}
		if(cfg.orientation == Configuration.ORIENTATION_PORTRAIT){
			bmpNeedle = BitmapFactory.decodeResource(getResources(), R.drawable.speedo_needle);
		}else{
			bmpNeedle = BitmapFactory.decodeResource(getResources(), R.drawable.speedo_needle_land);
		}
	}
	/**
	 * Redraw the speedo view
	 */
	@Override
    protected void onDraw(Canvas canvas) {
		// check if we have bitmaps
		if (bmpNeedle != null&& bmpSpeedo != null) {
			// calculate the position to make the background image centered
			float bmpX = (this.getWidth()-bmpSpeedo.getWidth())/2;
			// The division is integer division before the float conversion, so an odd size
			// difference loses half a pixel.
			float bmpY = (this.getHeight()-bmpSpeedo.getHeight())/2;
			// draw the background
			canvas.drawBitmap(bmpSpeedo, bmpX, bmpY, null);
			
			// get current angle
			float degree = (float)(speed*degreePerKm);
			// move the needle in the matrix to the center
			matrix.reset();
			// preRotate is applied to the points before the translation, so the needle turns about
			// its own centre and is then centred in the view.
			matrix.setTranslate((this.getWidth()-bmpNeedle.getWidth())/2, (this.getHeight()-bmpNeedle.getHeight())/2);
			// rotate the needle
		    matrix.preRotate(degree, bmpNeedle.getWidth()/2, bmpNeedle.getHeight()/2);
		    // draw the bitmap in this matrix
		    canvas.drawBitmap(bmpNeedle, matrix, null);
		}else{//no bitmap? write just a text
			// This fallback runs when a bitmap failed to decode: a label and a cross mark out the
			// view.
			Paint paint = new Paint();
			canvas.drawText("SpeedView", this.getWidth()/2, this.getHeight()/2, paint);
			canvas.drawLine(0, 0, this.getWidth(), this.getHeight(), paint);
			canvas.drawLine(0, this.getHeight(), this.getWidth(), 0, paint);
		}
    }
	/** Param speed for the view - will update the view */
	public void setSpeed(double speed) {
		this.speed = speed;
		invalidate();
	}

}
