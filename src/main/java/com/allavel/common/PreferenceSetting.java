/*
 * Wraps two kinds of SharedPreferences. Named private files are read and written by a caller-given
 * file and key. The default file behind the settings screen is read with keys taken from string
 * resources. Writes use commit, which writes to disk before returning.
 */
package com.allavel.common;

import com.allavel.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's preferences: named preference files, and the settings screen's
 * default preferences (keys from the setting_*_key strings).
 */
public class PreferenceSetting {

	/** The stored text, or null when there is none. */
	public static String getSharedPreferences(Context context, String file, String key) {
		// If the key holds something other than a string, getString throws ClassCastException.
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
	}

	public static void setSharedPreferences(Context context, String file, String key, String value) {
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static void setSharedPreferences(Context context, String file, String key, boolean value) {
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}

	private static SharedPreferences settings(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean preferenceManagerContains(Context context, String key) {
		// Lets a caller tell an unset option from one set to false, since the getters below read
		// unset as false.
		return settings(context).contains(key);
	}

	public static void setPreferenceManagerValue(Context context, String key, boolean value) {
		settings(context).edit().putBoolean(key, value).commit();
	}

	public static boolean getThirdpartyVideoplayer(Context context) {
		return settings(context).getBoolean(context.getString(R.string.setting_thirdparty_videoplayer_key), false);
	}

	public static boolean getLowbitrateModel(Context context) {
		return settings(context).getBoolean(context.getString(R.string.setting_lowbitrate_model_key), false);
	}

	/** The code of the paired box that pushes go to; "" when none is set. */
	public static String getCloudshareMachinecode(Context context) {
		return settings(context).getString(context.getString(R.string.setting_cloudshare_machinecode_key), "");
	}

	/** Downloads need the external storage mounted and writable. */
	public static boolean checkStorage() {
		// Only MEDIA_MOUNTED counts, so read-only storage returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
