/*
 * Wraps one MyProgressBarView in a RelativeLayout; the constructor draws its background and dots
 * right away, and startProgress passes the total time on to start the dot animation.
 */
package com.altara.ads.internal;

import android.app.Activity;
import android.widget.RelativeLayout;

/**
 * Progress Bar Image view.
 */
public class MyProgressBarImageView extends RelativeLayout{

	MyProgressBarView view;
	
	public MyProgressBarImageView(Activity context) {
		super(context);
		
		//set progress bar, MyProgressBarView.
		view = new MyProgressBarView(context);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
	            LayoutParams.WRAP_CONTENT);
		view.bringToFront();
		view.DrawBg(context);
		addView(view, params);
	}
	
	public void startProgress(int time){
		view.ChangeBg( time);
	}
}
