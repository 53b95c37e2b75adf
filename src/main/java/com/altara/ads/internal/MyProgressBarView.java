/*
 * Draws a loading panel: a translucent rounded background, a row of ten dot images and a caption,
 * then switches the dots from unchecked to checked on a timer. DrawBg builds the views and must
 * run before ChangeBg, which reads the dotImages array that DrawBg fills. ChangeBg sleeps on a
 * worker thread and posts each dot change to the view's handler, so the views are touched only on
 * the UI thread.
 */
package com.altara.ads.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class MyProgressBarView extends RelativeLayout {

	// ProgressBar color
	static String[] barColors = {"#00CCFF", "#FFDA00", "#FF0000", "#9624E1", "#00CC00", "#FF66CC"};
	
	// progress bar img stuff
	ImageView[] dotImages = new ImageView[10];
	/**
	 * colorIndex is never changed in this class, so the caption always takes the first colour;
	 * imgIndex is the next dot to check.
	 */
	private int colorIndex = 0;
	private int imgIndex = 0;
	
	public MyProgressBarView(Context context) {
		super(context);
	}
	
	public void DrawBg(final Activity context) {

		final TableLayout tableLayout = new TableLayout(context);
		tableLayout.setGravity(Gravity.CENTER);
		
		final TableRow tableRow = new TableRow(context);

		try {
			Bitmap background = BitMapUtil.DrawRoundMap(400, 100,
					Color.argb(150, 0, 0, 0), 15.0F);
			// Any exception while making the rounded bitmap is swallowed and leaves the view with
			// no background drawable.
			setBackgroundDrawable(new BitmapDrawable(background));
		} catch (Exception e) {
			
		}
		tableRow.setGravity(Gravity.CENTER);
		TableRow.LayoutParams dotParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		dotParams.setMargins(5, 0, 0, 0);
		
		// Ten dots fill all ten slots of dotImages, matching the ten posts ChangeBg makes.
		for (int j = 0; j< 10; j++){
			dotImages[j] = new ImageView(context);
			dotImages[j].setImageBitmap(getUncheckedDot());
			tableRow.addView(dotImages[j], dotParams);
		}
		
		TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
				TableLayout.LayoutParams.WRAP_CONTENT);
		
		rowParams.setMargins(0, 5, 0, 0);		
		tableLayout.addView(tableRow, rowParams);

		RelativeLayout.LayoutParams tableParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		tableParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView textView = new TextView(context);
		textView.setTextColor(Color.parseColor(barColors[this.colorIndex]));
		textView.setText("广告更精彩...");
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		tableLayout.addView(textView);
		
		addView(tableLayout, tableParams);
	}
	
	private Bitmap getUncheckedDot() {
		BitMapUtil util = new BitMapUtil();
		return util.getBitmap(BitMapUtil.unCheckedImgPath);
	}
	
	private Bitmap getCheckedDot() {
		BitMapUtil util = new BitMapUtil();
		return util.getBitmap(BitMapUtil.checkedImgPath);
	}
    
	public void ChangeBg(final int time)
	{
		// Ten equal steps end 500 ms before time runs out: time 3000 gives 250 ms, so the last dot
		// is checked near 2500 ms. A time below 500 gives a negative sleep, Thread.sleep throws
		// IllegalArgumentException, and the outer catch ends the thread.
		final int sleepTime = (time - 500)/10;
		
		// a new thread for progress bar change bg
		Runnable barRunnable = new Runnable() {
			
			@Override
			public void run() {
				
				
				try {
					for (int posted = 0; posted < 10; posted++) {
						
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// getHandler is null while the view is not attached to a window; the outer
						// catch then ends the thread, leaving the remaining dots unchecked.
						MyProgressBarView.this.getHandler().post(new Runnable(){

							@Override
							public void run() {
								// imgIndex is read and advanced only on the UI thread, so the ten
								// posts of one call check dots 0 to 9 in order; it is never reset.
								dotImages[imgIndex].setImageBitmap(getCheckedDot());
								imgIndex++;	
							}
						});
					}
				} catch (Exception ep) {
					return;
				}
				
			}
		};
		
		new Thread(barRunnable).start();
	}
}
