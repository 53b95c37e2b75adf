/*
 * Keeps the cloud favourites and a local copy in step. addFavorite posts to the server and then
 * re-mirrors every form. sync rebuilds the preferences file from CloudFavoritesService's form and
 * item lists. checkFavorite runs that rebuild on a background thread and reports a count, or -1 on
 * any failure.
 */
package com.allavel.user.favorite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.FavoriteAsset;
import com.allavel.common.KSHttpClient;
import com.allavel.common.Log;
import com.allavel.user.UserService;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's cloud favourites (the items of their favourite forms on the server), mirrored in the
 * preferences file UserFavoriteSharedPreferencesName: asset id -> the item's flat JSON.
 */
public class UserFavoriteService {
	private static final String TAG = "UserFavoriteService";
	private static UserFavoriteService instance = new UserFavoriteService();

	public static String UserFavoriteSharedPreferencesName = "UserFavoriteService";

	/** Set when the cloud holds more favourites than last seen. */
	public static boolean isNeedSync = false;

	/**
	 * Called on the background thread, so a callback that touches views must switch to the UI
	 * thread itself.
	 */
	public interface NavBCallback {
		void taskFinished(int count);
	}

	public static UserFavoriteService getInstance() {
		return instance;
	}

	/** Adds the asset to the user's favourite form on the server, then mirrors the favourites. */
	public void addFavorite(String appcode, Context context, FavoriteAsset asset) throws Exception {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("action", "add");
		param.put("username", CloudFavoritesService.getUserName());
		param.put("assetid", asset.getAssetId());
		param.put("idx", asset.getIdx());
		// Only the asset name is URL-encoded, in GBK.
		param.put("assetname", URLEncoder.encode(asset.getAssetName(), "GBK"));
		param.put("assettype", asset.getAssetType());
		param.put("resourcescode", asset.getAssetKey());
		String res = KSHttpClient.getStringFromPost(BaseInterfaceConstants.ADD_MUSIC2FORM_URL, param);
		// Any reply other than "ok" throws, and no sync follows.
		if (res == null || !"ok".equals(res.trim())) {
			throw new Exception("favourite not added: " + res);
		}
		sync(context, appcode);
	}

	/**
	 * Replaces the local favourites with the items of every cloud form; returns their number, -1
	 * when the server has no answer.
	 */
	private int sync(Context context, String appcode) throws Exception {
		String forms = CloudFavoritesService.getMusicForm(context);
		if (forms == null) {
			return -1;
		}
		// The clear and the puts go into one editor, and nothing reaches disk until commit. If a
		// request or parse fails halfway, the exception leaves the old copy intact.
		SharedPreferences.Editor editor = context.getSharedPreferences(UserFavoriteSharedPreferencesName, 0).edit();
		editor.clear();
		int count = 0;
		JSONArray formArray = new JSONArray(forms);
		for (int i = 0; i < formArray.length(); i++) {
			String items = CloudFavoritesService.getMusic4Form(context, formArray.getJSONObject(i).getLong("id"), appcode);
			// A form whose items come back null counts as having none.
			JSONArray itemArray = new JSONArray(items == null ? "[]" : items);
			for (int j = 0; j < itemArray.length(); j++) {
				JSONObject item = itemArray.getJSONObject(j);
				// Keyed by asset id, so an asset held in two forms is stored once but counted
				// twice.
				editor.putString(item.getString("assetid"), CloudFavoritesService.getJsonobj4Array(item));
				count++;
			}
		}
		editor.commit();
		return count;
	}

	/** In the background: mirrors the cloud favourites and hands their number to the callback. */
	public void checkFavorite(final String appcode, final Activity context, final NavBCallback callback) {
		// Logged-out users get no callback at all.
		if (!UserService.getInstance().islogin(context)) {
			return;
		}
		new Thread() {
			public void run() {
				int count = -1;
				try {
					count = sync(context, appcode);
				} catch (Exception e) {
					Log.e(TAG, "check failed: " + e);
				}
				// Runs even when sync throws, with -1, so the caller is always told when the check
				// ends.
				callback.taskFinished(count);
			}
		}.start();
	}
}
