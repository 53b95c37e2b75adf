/*
 * Runs activation at most once per install. appActive starts a background request only when none
 * is running and no record is stored. It saves the answer in a named preference file that
 * getActiveInfo reads back.
 */
package com.allavel.common;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

/**
 * Activation: registers this install with its partner once and keeps what the server returns,
 * the whole record and, under the key S, the token that list requests send as s=.
 */
public class AppActiveUtil {

	static String TAG = "AppActiveUtil";

	public static String ACTIVEINFO_KEY = "ACTIVEINFO";

	public static char[] S = { 's' };

	private static boolean activating = false;

	public static void appActive(Activity activity, final String partner) {
		final Context context = activity.getApplicationContext();
		if (activating || getActiveInfo(context) != null) {
			return;
		}
		activating = true;
		new Thread(new Runnable() {
			public void run() {
				try {
					String info = KSHttpClient.getStringFromGet(BaseInterfaceConstants.ACTIVE_URL
							+ "?partner=" + StringUtil.urlEncode(partner, "UTF-8")
							+ "&packagename=" + context.getPackageName());
					if (info != null) {
						// The token is read before anything is stored, so an answer without one
						// throws and leaves no record, and the next call tries again.
						String token = new JSONObject(info).getString("token");
						PreferenceSetting.setSharedPreferences(context, ACTIVEINFO_KEY, "info", info);
						PreferenceSetting.setSharedPreferences(context, ACTIVEINFO_KEY, new String(S), token);
					}
				} catch (Exception e) {
					Log.e(TAG, "activation failed: " + e);
				}
				// Cleared on success and failure alike, so a failed attempt can be retried.
				activating = false;
			}
		}).start();
	}

	/** The stored activation record, or null before activation. */
	public static JSONObject getActiveInfo(Context context) {
		String info = PreferenceSetting.getSharedPreferences(context, ACTIVEINFO_KEY, "info");
		try {
			return info == null ? null : new JSONObject(info);
		} catch (Exception e) {
			// An unreadable record counts as none, so appActive would activate again.
			return null;
		}
	}
}
