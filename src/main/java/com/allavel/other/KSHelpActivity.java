/*
 * Shows an app's help text. The static show method builds a single padded TextView with the app
 * icon above the text and makes it the whole page. The about page reuses it.
 */
package com.allavel.other;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.ksfamily.KSApp;

/** Help page of the app it is handed: its icon and the help text under its name. */
public class KSHelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KSApp app = (KSApp) getIntent().getSerializableExtra("ksAppInfo");
		// The help string resource takes the app name as its format argument.
		show(this, app, getString(R.string.ks_help_text, app.getAppname()), app.getAppname());
	}

	/** Shows the app's icon above the text, as the whole page. */
	static TextView show(Activity page, KSApp app, String text, String title) {
		// The view is returned so a caller can change it further; the about page adds links to it.
		TextView view = new TextView(page);
		view.setPadding(20, 20, 20, 20);
		// The icon goes in the top slot of the compound drawables, so it sits above the text.
		view.setCompoundDrawablesWithIntrinsicBounds(0, app.getAppicon(), 0, 0);
		view.setText(text);
		page.setTitle(title);
		page.setContentView(view);
		return view;
	}
}
