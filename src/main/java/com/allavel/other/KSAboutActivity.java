package com.allavel.other;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import com.allavel.ksfamily.KSApp;

/** About page of the app it is handed: icon, name, version, partner, package, description, download link. */
public class KSAboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KSApp app = (KSApp) getIntent().getSerializableExtra("ksAppInfo");
		TextView text = new TextView(this);
		text.setPadding(20, 20, 20, 20);
		text.setCompoundDrawablesWithIntrinsicBounds(0, app.getAppicon(), 0, 0);
		text.setText(app.getAppname() + "\n\n版本：" + app.getVersionname() + " (" + app.getVersioncode() + ")"
				+ "\n合作方：" + app.getPartner() + "\n包名：" + app.getPackagename()
				+ "\n\n" + app.getDescription() + "\n\n下载地址：" + app.getDownloadurl());
		Linkify.addLinks(text, Linkify.WEB_URLS);
		setTitle("关于");
		setContentView(text);
	}
}
