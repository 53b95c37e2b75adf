/*
 * Hosts seven ranking tabs, each running RankingListActivity with its own "listurl" extra, in a
 * horizontally scrollable tab strip with left and right arrow views. onResume and
 * onConfigurationChanged size every tab from the screen width and set the arrows, and the touch
 * listener attached in onCreate updates the arrows while scrolling. The listener reads tabWidth,
 * which those two methods set to -1 when the tabs fit the screen, and that turns the listener's
 * arrow logic off.
 */
package com.allavel.vodapp;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.allavel.common.Log;

public class RankingActivity extends TabActivity {

	private static String TAG = "RankingActivity";

	private TabHost mTabHost;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranking_activity);
		Log.v(TAG, "Working");
		
		NavigationBar.setup(this);
        
        mTabHost = getTabHost();
        
        Intent chineseMovieIntent = new Intent(this, RankingListActivity.class);
        
        // The same string serves as the tab's tag and its label.
        createTab(getString(R.string.ranking_name_1),
        		chineseMovieIntent.putExtra("listurl", InterfaceConstants.RANKINGSERVICEURL1));
        
        Intent westernMovieIntent = new Intent(this, RankingListActivity.class);
        createTab(getString(R.string.ranking_name_2),
        		westernMovieIntent.putExtra("listurl", InterfaceConstants.RANKINGSERVICEURL2));
 
        Intent chineseTvIntent = new Intent(this, RankingListActivity.class);
        createTab(getString(R.string.ranking_name_3),
        		chineseTvIntent.putExtra("listurl", InterfaceConstants.RANKINGSERVICEURL3));

        Intent westernTvIntent = new Intent(this, RankingListActivity.class);
        createTab(getString(R.string.ranking_name_4),
        		westernTvIntent.putExtra("listurl", InterfaceConstants.RANKINGSERVICEURL4));
        
        Intent zongyiIntent = new Intent(this, RankingListActivity.class);
        createTab(getString(R.string.ranking_name_5),
        		zongyiIntent.putExtra("listurl", InterfaceConstants.RANKINGSERVICEURL5));
        
        Intent cartoonIntent = new Intent(this, RankingListActivity.class);
        createTab(getString(R.string.ranking_name_6),
        		cartoonIntent.putExtra("listurl", InterfaceConstants.RANKINGSERVICEURL6));

        Intent jishiIntent = new Intent(this, RankingListActivity.class);
        createTab(getString(R.string.ranking_name_7),
        		jishiIntent.putExtra("listurl", InterfaceConstants.RANKINGSERVICEURL7));

        final TabWidget tabWidget = mTabHost.getTabWidget();
        final Display display = getWindowManager().getDefaultDisplay(); 
        
        scrollView = (HorizontalScrollView) findViewById(R.id.scrollImageView);
        // The touch listener is attached only when the layout contains the scroll view.
        if (scrollView != null) {
	        scrollView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Left arrow hides within 5 px of the start, the right arrow within 5 px of
					// the end, where end = tabWidth * tabCount - screen width: 96 px tabs, 7 tabs
					// and a 480 px screen give 192, so a scroll of 187 to 192 hides it.
					int curX = scrollView.getScrollX();
					if (tabWidth != -1) {
						if (curX < 5) {
							findViewById(R.id.tableft).setVisibility(View.GONE);
							findViewById(R.id.tabright).setVisibility(View.VISIBLE);
						} else if ((curX <= ((tabWidth * tabWidget.getChildCount()) - display.getWidth())) && (curX >= ((tabWidth*tabWidget.getChildCount()) - display.getWidth() - 5))){
							findViewById(R.id.tabright).setVisibility(View.GONE);
							findViewById(R.id.tableft).setVisibility(View.VISIBLE);
						} else {
							findViewById(R.id.tableft).setVisibility(View.VISIBLE);
							findViewById(R.id.tabright).setVisibility(View.VISIBLE);
						}
					}
					// Returning false leaves the touch to the scroll view, so scrolling still
					// works.
					return false;
				}
			});
        }
       
	} 
    private HorizontalScrollView scrollView = null;
    /**
     * -1 means the tabs fit the screen, or no width has been computed yet.
     */
    private int tabWidth = -1;
    /**
     * Upper bound on one tab's width while the strip overflows; 7 tabs of 142 px need 994 px.
     */
    private int maxTabWidth = 142;
	/**
	 * Does nothing, so the tabs built in onCreate stay as they are.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
	}

	@Override
	protected void onResume() {
		NavigationBar.checkUpdate(this);
        TabWidget tabWidget = mTabHost.getTabWidget();
        final Display display = getWindowManager().getDefaultDisplay(); 
        int windowWidth = display.getWidth();
        // Arrows here use exact scroll positions, not the 5 px band of the touch listener, and the
        // end test uses tabWidth from the previous run. Overflowing tabs then get min(width / 5,
        // 142): a 480 px screen gives 96 px tabs, 672 px in all, so the strip scrolls.
        if (maxTabWidth * tabWidget.getChildCount() > windowWidth) {
        	
        	if ((scrollView != null) && (scrollView.getScrollX() == 0)) {
        		findViewById(R.id.tableft).setVisibility(View.GONE);
        		findViewById(R.id.tabright).setVisibility(View.VISIBLE);
        	} else if ((scrollView != null) && (scrollView.getScrollX() == (tabWidth * tabWidget.getChildCount()) - display.getWidth())) {
        		findViewById(R.id.tabright).setVisibility(View.GONE);
        		findViewById(R.id.tableft).setVisibility(View.VISIBLE);
        	} else {
        		findViewById(R.id.tableft).setVisibility(View.VISIBLE);
        		findViewById(R.id.tabright).setVisibility(View.VISIBLE);
        	}
        	tabWidth = windowWidth/5 < maxTabWidth ? windowWidth/5 : maxTabWidth;
        } else {
        	if (scrollView != null) {
        		findViewById(R.id.tableft).setVisibility(View.GONE);
        		findViewById(R.id.tabright).setVisibility(View.GONE);
        	}
        	// Fitting tabs share the width equally: 1080 / 7 gives 154 px each.
        	tabWidth = windowWidth / tabWidget.getChildCount();
        }
        for (int i=0;i<tabWidget.getChildCount();i++){ 
        	View v = tabWidget.getChildAt(i);
        	v.getLayoutParams().width = tabWidth;      		
        }
        // A width of exactly 994 px takes the sharing branch, 142 px each, and is not reset, so
        // the touch listener stays active.
        if (maxTabWidth * tabWidget.getChildCount() < windowWidth)
        	tabWidth = -1;
		super.onResume();
	}

	
	/**
	 * Runs only for configuration changes this activity declares it handles, and repeats the
	 * sizing from onResume for the new width.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        
		TabWidget tabWidget = mTabHost.getTabWidget();
        final Display display = getWindowManager().getDefaultDisplay(); 
        int windowWidth = display.getWidth();
        if (maxTabWidth * tabWidget.getChildCount() > windowWidth) {
        	if ((scrollView != null) && (scrollView.getScrollX() == 0)) {
        		findViewById(R.id.tableft).setVisibility(View.GONE);
        		findViewById(R.id.tabright).setVisibility(View.VISIBLE);
        	} else if ((scrollView != null) && (scrollView.getScrollX() == (tabWidth * tabWidget.getChildCount()) - display.getWidth())) {
        		findViewById(R.id.tabright).setVisibility(View.GONE);
        		findViewById(R.id.tableft).setVisibility(View.VISIBLE);
        	} else {
        		findViewById(R.id.tableft).setVisibility(View.VISIBLE);
        		findViewById(R.id.tabright).setVisibility(View.VISIBLE);
        	}
        	tabWidth = windowWidth/5 < maxTabWidth ? windowWidth/5 : maxTabWidth;
        }else {
        	if (scrollView != null) {
        		findViewById(R.id.tableft).setVisibility(View.GONE);
        		findViewById(R.id.tabright).setVisibility(View.GONE);
        	}
        	tabWidth = windowWidth / tabWidget.getChildCount();
        }
        for (int i=0;i<tabWidget.getChildCount();i++){        
        	View v = tabWidget.getChildAt(i);
        	v.getLayoutParams().width = tabWidth;      		
        }
        if (maxTabWidth * tabWidget.getChildCount() < windowWidth)
        	tabWidth = -1;
        super.onConfigurationChanged(newConfig);
    }

    
	@Override
	public boolean onSearchRequested() {
		// Only logs whether the search request was started.
		boolean result = super.onSearchRequested();
		Log.v(TAG, "onSearchRequested " + result);
		return result;
	}
	
    private  void createTab(String text, Intent intent) {
    	// The tab indicator is a tab_indicator view whose tv_tab text is the label.
    	mTabHost.addTab(mTabHost.newTabSpec(text).setIndicator(createTabView(text)).setContent(intent));
    }
    private View createTabView(String text) {
    	View view = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
    	TextView tv = (TextView)view.findViewById(R.id.tv_tab);
    	tv.setText(text);
    	return view;
    }
}
