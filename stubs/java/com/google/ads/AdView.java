/*
 * Stand-in for the old AdMob SDK (com.google.ads), which no registry serves: a plain grey strip
 * that shows where the ad sits. No ad is ever fetched.
 */
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.GRAY);
	}

	public void loadAd(AdRequest request) {
	}
}
