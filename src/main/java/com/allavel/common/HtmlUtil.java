/*
 * Builds the statistics query from its arguments without encoding them, so KSHttpClient's escaping
 * is all they get. The query is sent once on a new thread; the answer is discarded and a failure
 * is only logged.
 */
package com.allavel.common;

import android.content.Context;

/**
 * Reports a play ("1") or a download ("2") of an asset to the server, in the background.
 */
public class HtmlUtil {

	public static void statistics(String assetType, long assetId, long itemId, String platform, String appcode,
			String action, Context context) {
		final String url = BaseInterfaceConstants.STATISTICS_URL + "?assettype=" + assetType + "&assetid=" + assetId
				+ "&itemid=" + itemId + "&platform=" + platform + "&appcode=" + appcode + "&action=" + action;
		new Thread() {
			public void run() {
				try {
					KSHttpClient.getStringFromGet(url);
				} catch (Exception e) {
					Log.e("HtmlUtil", "statistics not sent: " + e);
				}
			}
		}.start();
	}
}
