/*
 * Viewing history in its own preferences file. recordHistory writes the entry's JSON under the
 * asset id, so watching an asset again replaces its entry. getHistory reads every entry back,
 * keeps the requested type and sorts by time. clearHistory empties the file.
 */
package com.allavel.user.history;

import android.content.Context;
import android.content.SharedPreferences;

import com.allavel.common.PreferenceSetting;
import com.allavel.common.VideoAsset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The viewing history, kept on the device: one entry per asset, under its id, holding the
 * episode last played.
 */
public class UserHistoryService {
	public static String UserHistoryServiceSharedPreferencesName = "UserHistoryService";

	private static UserHistoryService instance;

	public static synchronized UserHistoryService getInstance() {
		if (instance == null) {
			instance = new UserHistoryService();
		}
		return instance;
	}

	public void recordHistory(VideoAsset asset, String platform, String appcode, String type, Context context,
			long idx, String showtime) {
		// The time is taken here, which is what makes the newest entry come first.
		UserHistoryAsset history = new UserHistoryAsset(asset, idx, showtime, System.currentTimeMillis());
		PreferenceSetting.setSharedPreferences(context, UserHistoryServiceSharedPreferencesName,
				String.valueOf(asset.getAssetId()), history.toJsonString());
	}

	/** The history of one asset type (all types for null or ""), newest first. */
	public List<UserHistoryAsset> getHistory(Context context, String assetType) {
		List<UserHistoryAsset> list = new ArrayList<UserHistoryAsset>();
		for (Object json : prefs(context).getAll().values()) {
			// Values that are not history JSON, including non-string values turned into text,
			// parse to null and are skipped.
			UserHistoryAsset asset = UserHistoryAsset.getObject4JsonString(String.valueOf(json));
			if (asset != null && (assetType == null || assetType.length() == 0 || assetType.equals(asset.getAssetType()))) {
				list.add(asset);
			}
		}
		Collections.sort(list, new Comparator<UserHistoryAsset>() {
			public int compare(UserHistoryAsset a, UserHistoryAsset b) {
				// Comparing b with a sorts newest first: times 100 and 200 list 200 first.
				// Long.compare avoids the overflow that subtracting two longs could cause.
				return Long.compare(b.getTime(), a.getTime());
			}
		});
		return list;
	}

	public void clearHistory(Context context) {
		// Removes every entry in the file, of every type.
		prefs(context).edit().clear().commit();
	}

	private SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(UserHistoryServiceSharedPreferencesName, Context.MODE_PRIVATE);
	}
}
