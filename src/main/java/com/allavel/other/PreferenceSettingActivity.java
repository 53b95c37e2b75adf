/*
 * Builds the settings screen in code instead of from XML. Each preference's key is read from a
 * string resource, so its value lands where PreferenceSetting reads it. The screen may end up
 * empty when neither condition holds.
 */
package com.allavel.other;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.allavel.R;

/**
 * The settings that PreferenceSetting reads, kept in the default preferences under the
 * setting_*_key strings. With SystemConfigFilter (from the menu) it shows the system settings;
 * the cloud-share machine code shows when setting_cloudshare_machinecode_display is "true".
 */
public class PreferenceSettingActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		// The extra defaults to false, so an intent without it shows only the machine-code entry,
		// if that is enabled.
		if (getIntent().getBooleanExtra("SystemConfigFilter", false)) {
			screen.addPreference(checkBox(R.string.setting_thirdparty_videoplayer_key, "使用第三方播放器",
					"用手机上已安装的其他播放器观看视频"));
			screen.addPreference(checkBox(R.string.setting_lowbitrate_model_key, "低码率模式",
					"只播放低码率的视频源,节省流量"));
		}
		// The flag is compared as the literal text "true"; any other value hides the entry.
		if ("true".equals(getString(R.string.setting_cloudshare_machinecode_display))) {
			EditTextPreference machinecode = new EditTextPreference(this);
			machinecode.setKey(getString(R.string.setting_cloudshare_machinecode_key));
			machinecode.setTitle("云分享机器码");
			machinecode.setSummary("电视盒子上显示的机器码,用于把视频推送到电视");
			screen.addPreference(machinecode);
		}
		setPreferenceScreen(screen);
	}

	private CheckBoxPreference checkBox(int key, String title, String summary) {
		CheckBoxPreference preference = new CheckBoxPreference(this);
		preference.setKey(getString(key));
		preference.setTitle(title);
		preference.setSummary(summary);
		// Until the user touches a box, its key reads false.
		preference.setDefaultValue(false);
		return preference;
	}
}
