/*
 * Builds GET URLs from BaseInterfaceConstants bases plus query parameters and fetches them through
 * KSHttpClient. Any failure becomes an empty string that callers can test for. The current user
 * comes from UserService, GBK-encoded. sync works differently: it gathers the form fields on the
 * calling thread and posts them on a new thread. It then reports back on the main looper with a
 * toast and, on success, closes the dialog.
 */
package com.allavel.user.recommend;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.KSHttpClient;
import com.allavel.common.Log;
import com.allavel.common.RecommendAsset4Wy;
import com.allavel.common.StringUtil;
import com.allavel.user.UserService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The recommendation server: personal recommendations, the users' feed, one user's entries, and
 * posting a recommendation. Reads give the reply as it came, or "" when the server did not answer.
 */
public class RecommendService {
	private static final String TAG = "RecommendService";
	/**
	 * Created lazily on the first getInstance call. That method is synchronized, so two threads
	 * cannot create two instances.
	 */
	private static RecommendService instance;

	public static synchronized RecommendService getInstance() {
		if (instance == null) {
			instance = new RecommendService();
		}
		return instance;
	}

	private String user() {
		String username = UserService.getInstance().getUsername();
		// A logged-out user sends an empty username parameter instead of failing.
		return StringUtil.urlEncode(username == null ? "" : username, "GBK");
	}

	/**
	 * A thrown exception and a null body both become "", so callers cannot tell the two apart.
	 */
	private String get(String url) {
		try {
			String result = KSHttpClient.getStringFromGet(url);
			return result == null ? "" : result;
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			return "";
		}
	}

	public String getPer_Recommend() {
		return get(BaseInterfaceConstants.RECOMMEND_PER_URL + "username=" + user());
	}

	/** Tells the server the user opened this recommended asset. */
	public String noticeupdate(long assetId) {
		return get(BaseInterfaceConstants.RECOMMEND_NOTICE_URL + "username=" + user() + "&assetid=" + assetId);
	}

	/** A page of the feed: start rows skipped, of those with an id up to rid (0: the newest). */
	public String getWy_Recommend(int fetchRows, long rid) {
		// For example, fetchRows 20 and rid 0 append "start=20&lastid=0".
		return get(BaseInterfaceConstants.RECOMMEND_WY_URL + "start=" + fetchRows + "&lastid=" + rid);
	}

	/** A page of one user's entries of the action type (-1: all). */
	public String getWy_Recommend(int start, long lastId, String username, int actiontype) {
		return get(BaseInterfaceConstants.RECOMMEND_WY_URL + "start=" + start + "&lastid=" + lastId + "&username="
				+ StringUtil.urlEncode(username, "GBK") + "&actiontype=" + actiontype);
	}

	/** Posts the recommendation and shares content to the chosen accounts, then closes the dialog. */
	public void sync(String content, List recommendTypes, final Context context, String imageUrl,
			RecommendAsset4Wy rec, final Dialog dialog) {
		// Each type is followed by a comma, so types a and b give "a,b," with a trailing comma,
		// and an empty list gives "".
		String types = "";
		for (Object type : recommendTypes) {
			types += type + ",";
		}
		// LinkedHashMap keeps the fields in the order they are put.
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("username", UserService.getInstance().getUsername());
		params.put("sharetypes", types);
		params.put("content", content);
		params.put("imageurl", imageUrl);
		params.put("assetId", rec.getAssetId());
		params.put("idx", rec.getAssetIdx());
		params.put("assetitemId", rec.getAssetItemid());
		params.put("assetKey", rec.getAssetKey());
		params.put("assetName", rec.getAssetName());
		params.put("assetType", rec.getAssetType());
		params.put("bigImageUrl", rec.getBigImageUrl());
		params.put("imageUrl", rec.getImageUrl());
		params.put("category", rec.getCategory());
		params.put("finished", rec.getFinished());
		params.put("showTime", rec.getShowTime());
		params.put("total", rec.getTotal());
		params.put("recommendContent", rec.getRecommendContent());
		// Bound to the main looper here, so the result can reach the UI from the worker thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				String result = null;
				try {
					result = KSHttpClient.getStringFromPost(BaseInterfaceConstants.RECOMMEND_ADD_URL, params);
				} catch (Exception e) {
					Log.e(TAG, String.valueOf(e));
				}
				// Success only when the body, trimmed and compared ignoring case, is "ok". Any
				// other reply or an exception counts as failure.
				final boolean ok = result != null && "ok".equalsIgnoreCase(result.trim());
				handler.post(new Runnable() {
					public void run() {
						// On failure the dialog stays open so the user can try again. The toast
						// shows in both cases.
						if (ok && dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						Toast.makeText(context, ok ? "推荐成功" : "推荐失败,请重试", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}
}
