/*
 * Shares a text to every social account the user has bound, with one background POST to the share
 * URL. When nobody is logged in or no account is bound, no request is made. The reply is only
 * logged, so callers never learn the result.
 */
package com.allavel.user;

import android.content.Context;

import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.KSHttpClient;
import com.allavel.common.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shares a text (kind 1 a vote, 2 a favourite) to every social account the user has bound,
 * through the server, in the background.
 */
public class ShareFactory {
	private static final String TAG = "ShareFactory";
	/**
	 * Created on the first getInstance call and guarded by the synchronized getter.
	 */
	private static ShareFactory instance;

	public static synchronized ShareFactory getInstance() {
		if (instance == null) {
			instance = new ShareFactory();
		}
		return instance;
	}

	public void sync(String text, int kind, Context context, String imageUrl) {
		UserService userService = UserService.getInstance();
		String username = userService.getUsername();
		ArrayList<ShareObject> list = userService.getShareList();
		if (username == null || username.trim().length() == 0 || list == null || list.isEmpty()) {
			return;
		}
		String types = "";
		for (ShareObject shareObject : list) {
			// For bound types 1 and 3 the list becomes "1,3,", with a trailing comma, the same
			// form CheckInMethods sends for a single type.
			types += shareObject.getSharetype() + ",";
		}
		// Final so the thread below can read it. LinkedHashMap keeps the parameters in the order
		// they are put.
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("username", username);
		params.put("sharetypes", types);
		params.put("kind", kind);
		params.put("text", text);
		params.put("imageurl", imageUrl);
		new Thread() {
			public void run() {
				try {
					Log.v(TAG, "share: " + KSHttpClient.getStringFromPost(BaseInterfaceConstants.SHARE_URL, params));
				} catch (Exception e) {
					// Failures are only logged; the caller has already returned.
					Log.e(TAG, String.valueOf(e));
				}
			}
		}.start();
	}
}
