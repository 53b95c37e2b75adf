/*
 * Shows the about page of an app passed in as a serialized extra, using the help page's layout
 * helper. It then linkifies web URLs in the text so the download address can be tapped.
 */
package com.allavel.other;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;

import com.allavel.ksfamily.KSApp;

/** About page of the app it is handed: icon, name, version, partner, package, description, download link. */
public class KSAboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra must be present, because app is used on the next line without a check.
		KSApp app = (KSApp) getIntent().getSerializableExtra("ksAppInfo");
		Linkify.addLinks(KSHelpActivity.show(this, app, app.getAppname() + "\n\n版本：" + app.getVersionname()
				+ " (" + app.getVersioncode() + ")" + "\n合作方：" + app.getPartner() + "\n包名：" + app.getPackagename()
				+ "\n\n" + app.getDescription() + "\n\n下载地址：" + app.getDownloadurl(), "关于"), Linkify.WEB_URLS);
	}
}
