/*
 * Gives a TextView the centred, 16sp, padded look of a detail-page tab, with text and background
 * colors taken from the app's color resources.
 */
package com.allavel.vodapp;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The look of a text tab on the detail pages.
 */
public class TabUtil {

	public static void setTabStyle(Activity activity, TextView tab) {
		tab.setGravity(Gravity.CENTER);
		// Sp units scale with the user's font-size setting.
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// Padding is in raw pixels, not dp, so it does not scale with screen density.
		tab.setPadding(8, 8, 8, 8);
		tab.setTextColor(activity.getResources().getColor(R.color.asset_tab_text));
		tab.setBackgroundColor(activity.getResources().getColor(R.color.asset_tab_background));
	}
}
