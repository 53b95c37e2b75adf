/*
 * Sends one GET carrying the package name and the partner string on a fresh thread, so callers
 * never wait and any failure is only logged.
 */
package com.allavel.common;

import android.content.Context;

import com.allavel.R;

/** Reports one use of the app to the server's usage count, off the calling thread. */
public class StatisticsUtil {

	static String TAG = "StatisticsUtil";

	public static void updateCount(final Context context) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// The partner text is encoded as UTF-8 so spaces or non-ASCII characters stay
					// intact inside the query.
					KSHttpClient.getStringFromGet(BaseInterfaceConstants.USAGECOUNT_URL + "?packagename="
							+ context.getPackageName() + "&partner="
							+ StringUtil.urlEncode(context.getString(R.string.partner), "UTF-8"));
				} catch (Exception e) {
					Log.e(TAG, "count failed: " + e);
				}
			}
		}).start();
	}
}
