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
		TextView text = new TextView(this);
		text.setPadding(20, 20, 20, 20);
		text.setCompoundDrawablesWithIntrinsicBounds(0, app.getAppicon(), 0, 0);
		text.setText(getString(R.string.ks_help_text, app.getAppname()));
		setTitle(app.getAppname());
		setContentView(text);
	}
}
