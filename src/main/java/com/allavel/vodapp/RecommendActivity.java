/*
 * Shows two tabs, each backed by its own activity started from an intent: PerRecommendActivity and
 * WyRecommendActivity. Their labels come from string resources and are drawn by tabView.
 * NavigationBar.setup runs once the layout is set, and NavigationBar.checkUpdate runs on each
 * resume, before the superclass's onResume.
 */
package com.allavel.vodapp;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * The "find" section: the personal recommendations and the users' recommendations, as tabs.
 */
public class RecommendActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend_tab_activity);
		NavigationBar.setup(this);
		TabHost tabHost = getTabHost();
		String per = getString(R.string.recommend_tab_per);
		// The label is both the tab's tag and its shown text, so two equal labels would give two
		// tabs with one tag.
		tabHost.addTab(tabHost.newTabSpec(per).setIndicator(tabView(this, per))
				.setContent(new Intent(this, PerRecommendActivity.class)));
		String wy = getString(R.string.recommend_tab_wy);
		tabHost.addTab(tabHost.newTabSpec(wy).setIndicator(tabView(this, wy))
				.setContent(new Intent(this, WyRecommendActivity.class)));
	}

	@Override
	protected void onResume() {
		NavigationBar.checkUpdate(this);
		super.onResume();
	}

	/** A tab label drawn as the other sections' tabs are. */
	static View tabView(Activity activity, String label) {
		// Inflated with no parent, so the tab_indicator root's layout params are not applied; the
		// TabHost lays the view out as an indicator.
		View view = LayoutInflater.from(activity).inflate(R.layout.tab_indicator, null);
		((TextView) view.findViewById(R.id.tv_tab)).setText(label);
		return view;
	}
}
