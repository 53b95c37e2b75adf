/*
 * Opens the preference screen, sets two checkboxes and one text field through the preference
 * objects, then checks that the static getters of PreferenceSetting read the same values back
 * through the activity as context.
 */
package com.allavel.other;

import static org.junit.Assert.*;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import com.allavel.R;
import com.allavel.common.PreferenceSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceSettingActivityTest {

	@Test
	public void settingsAreReadBackByPreferenceSetting() {
		// setup() takes the activity through create, start and resume, so its preference tree is
		// built before findPreference is called. The activity is started with the
		// SystemConfigFilter extra set to true.
		PreferenceSettingActivity a = Robolectric.buildActivity(PreferenceSettingActivity.class,
				new Intent().putExtra("SystemConfigFilter", true)).setup().get();
		((CheckBoxPreference) a.findPreference(a.getString(R.string.setting_thirdparty_videoplayer_key))).setChecked(true);
		((CheckBoxPreference) a.findPreference(a.getString(R.string.setting_lowbitrate_model_key))).setChecked(true);
		((EditTextPreference) a.findPreference(a.getString(R.string.setting_cloudshare_machinecode_key))).setText("TV42");
		// The reads go through PreferenceSetting with no reload step, so setChecked and setText
		// must already have stored the values.
		assertTrue(PreferenceSetting.getThirdpartyVideoplayer(a));
		assertTrue(PreferenceSetting.getLowbitrateModel(a));
		assertEquals("TV42", PreferenceSetting.getCloudshareMachinecode(a));
	}
}
