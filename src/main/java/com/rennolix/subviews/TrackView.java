package com.rennolix.subviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Show a default track with route nodes
 *
 */
public class TrackView extends View {
	/** List of nodes by percentage of the whole track */
	private List<Float> nodes = new ArrayList<Float>();
	/** Current progress by percentage of the whole track */
	private Float progress = 0f;
	/** If there is a progress */
	private Boolean hasProgress = false;

	/**
	 * Init the View's component's
	 * @param context
	 * @param attrs
	 */
	public TrackView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * Draw the track with nodes and progess
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// create the line for the whole track
		Paint paintGreen = new Paint();
		// This is the integer half of the height. It is the line's y position and also the half
		// height of the node marks and the progress oval.
		Float y = (float)(this.getHeight()/2);
		paintGreen.setColor(Color.argb(255, 0, 100, 0));
		paintGreen.setStrokeWidth(8.0f);
		canvas.drawLine(0, y, this.getWidth(), y, paintGreen);
		
		// calc the size of the nodes rect's
		Float halfRectSize = y;
		// Node marks span the full height but are at most 2 pixels wide.
		Float quaterRectSize = Math.min(y / 4, 1f);
		
		// draw out the nodes
		for (Float node : nodes) {
			// Node values are fractions of the width: 0.5 draws in the middle and 1 at the right
			// edge.
			Float xpos = node * this.getWidth();
			RectF rect = new RectF(xpos - quaterRectSize, y - halfRectSize, xpos + quaterRectSize, y + halfRectSize);
			canvas.drawRect(rect, paintGreen);
		}
		
		// if there is a progress
		if (hasProgress) {
			// calc the size of the road circle
			Float halfArcSize = y;
			// The oval is half as wide as it is tall. With the default fill, a 359 degree sweep
			// draws it nearly closed.
			Float quarterArcSize = y / 2;
			// create paint
			Paint paintRed = new Paint();
			paintRed.setColor(Color.RED);
			// calc the position
			Float xposCurrentPos = this.getWidth() * progress;
			// draw the progress-circle
			canvas.drawArc(new RectF(xposCurrentPos - quarterArcSize, y - halfArcSize, xposCurrentPos + quarterArcSize, y + halfArcSize), 0f, 359f, false, paintRed);
		}
	}
	/**
	 * Set a new track
	 * @param nodes the nodes that should be displayed as percentage of the track's distance
	 */
	public void setTrack(List<Float> nodes) {
		// The list is kept, not copied, so later changes show on the next redraw.
		this.nodes = nodes;
		invalidate();
	}

	/**
	 * Set the current progress
	 * @param progress by percentage
	 */
	public void setProgress(Float progress) {
		this.progress = progress;
		// The progress marker stays shown until clear() is called.
		hasProgress = true;
		invalidate();
	}
	/**
	 * Clear the nodes and hide the progress
	 */
	public void clear() {
		nodes = new ArrayList<Float>();
		hasProgress = false;
		invalidate();
	}

}
