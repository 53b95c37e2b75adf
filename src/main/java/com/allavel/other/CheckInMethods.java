/*
 * Helpers behind the check-in screen, all held by one lazily created instance. They build the
 * paged list query and fetch its JSON array, and post a check-in and turn the reply into a status
 * code. They also post usefulness ratings once per check-in, count local check-ins against a
 * limit, and untick share boxes for networks the user has not bound. Every server call goes
 * through KSHttpClient and catches its failures, so callers get a null, a failure code or a
 * failure string rather than an exception (getYCFile is the one exception).
 */
package com.allavel.other;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.KSHttpClient;
import com.allavel.common.Log;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.StringUtil;
import com.allavel.common.VideoAsset;
import com.allavel.exchange.entity.CheckIn;
import com.allavel.user.ShareObject;
import com.allavel.user.UserService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The check-in screen's helpers: the list query, posting a check-in and a rating, the local
 * repeat guard, the bindings of the user's social accounts and the shares to them, and the toasts.
 */
public class CheckInMethods {
	private static final String TAG = "CheckInMethods";
	/**
	 * Created on the first getInstance call; the synchronized getter keeps two threads from
	 * creating two instances.
	 */
	private static CheckInMethods instance;

	public static synchronized CheckInMethods getInstance() {
		if (instance == null) {
			instance = new CheckInMethods();
		}
		return instance;
	}

	/** The logged-in user's name, or "" when nobody is logged in. */
	public String isLogin(Context context) {
		String name = UserService.getInstance().getUsername();
		// The name is trimmed, so a name of only spaces also reads as "", the same as a logged-out
		// user.
		return name == null ? "" : name.trim();
	}

	/** The list query of this asset's check-ins, newest first, rows from start on. */
	public String QueryUrl(String prefix, VideoAsset asset, int start, int rows) {
		// Only the asset type is URL-encoded; the ids go into the query as they are.
		return prefix + "assetid=" + asset.getAssetId() + "&itemid=" + asset.getItemId() + "&assettype="
				+ StringUtil.urlEncode(asset.getAssetType(), "UTF-8") + "&start=" + start + "&rows=" + rows;
	}

	/** The same query from the row after the count already shown. */
	public String ResultParseurl(String url, int currentCount) {
		// The group keeps the ? or & before start. For example "list?assetid=5&start=0&rows=10"
		// with currentCount 20 becomes "list?assetid=5&start=20&rows=10". A URL with no start
		// parameter comes back unchanged.
		return url.replaceFirst("([?&])start=\\d*", "$1start=" + currentCount);
	}

	/** The array the server answers, or null when the fetch or its parse fails. */
	public JSONArray getJsonArray(String url) {
		try {
			// A failed fetch and a body that is not a JSON array both end in the catch, so callers
			// must test for null.
			return new JSONArray(KSHttpClient.getStringFromGet(url));
		} catch (Exception e) {
			Log.e(TAG, "getJsonArray: " + e);
			return null;
		}
	}

	/** The value as text, "" when it is missing or null. */
	public String getJsonStr(JSONObject o, String key) {
		// isNull is true both for a missing key and for a JSON null, so the text "null" never
		// reaches the screen.
		return o.isNull(key) ? "" : o.optString(key, "");
	}

	public static AlertDialog.Builder buildShareDlg(Context context, View shareView) {
		// The OK button has no listener, so pressing it only dismisses the dialog.
		return new AlertDialog.Builder(context).setTitle(R.string.checkin_share_title).setView(shareView)
				.setPositiveButton(R.string.checkin_ok, null);
	}

	/**
	 * Unticks, with a toast, each ticked box whose network the user has not bound, or every box
	 * without a login, and clears its stored flag (in CheckInActivity's preferences) so the next
	 * check-in screen leaves it unticked.
	 */
	public void checkBindShare(Context context, Map<String, Object> m, View shareView) {
		String username = (String) m.get("username");
		// Box i and flag i belong to share type i + 1, so the loop index type picks both and is
		// also the type passed to checkBinding.
		String[] boxes = { "sinaShareCb", "qqShareCb", "kaixinShareCb" };
		String[] flags = { "sinashareflag", "qqshareflag", "kaixinshareflag" };
		for (int type = 1; type <= 3; type++) {
			CheckBox box = (CheckBox) m.get(boxes[type - 1]);
			// Boxes absent from the map or already unticked are skipped, so their stored flags
			// stay as they are.
			if (box == null || !box.isChecked()) {
				continue;
			}
			if (username == null || username.trim().length() == 0) {
				getCheckInToast(4, context);
				box.setChecked(false);
			} else if (checkBinding(type) != 0) {
				Toast.makeText(context, R.string.checkin_nobinding, Toast.LENGTH_SHORT).show();
				box.setChecked(false);
			}
			// Runs after both branches above, so a box unticked here, for either reason, also has
			// its flag cleared.
			if (!box.isChecked()) {
				PreferenceSetting.setSharedPreferences(context, "com.allavel.checkin", flags[type - 1], false);
			}
		}
	}

	/** 0 when the user has bound the network of this share type (1 Sina, 2 QQ, 3 Kaixin), else 1. */
	public int checkBinding(int type) {
		// Before any login the list is empty, so every type reports 1 (not bound).
		ArrayList<ShareObject> list = UserService.getInstance().getShareList();
		if (list != null) {
			for (ShareObject share : list) {
				if (share.getSharetype() == type) {
					return 0;
				}
			}
		}
		return 1;
	}

	private SharedPreferences prefs(Context context, String prefsName) {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	/** True when this device has already made limit check-ins (counted in steps) under the key: a repeat. */
	public boolean isNotRepeatCheckin(int limit, Application app, String prefsName, String key, int step) {
		// A key that was never written counts as 0. With limit 3 and step 1, a stored 2 gives 3 >
		// 3, false (allowed), and a stored 3 gives 4 > 3, true (a repeat).
		return prefs(app, prefsName).getInt(key, 0) + step > limit;
	}

	/** Counts one more check-in under the key and returns the count. */
	public int checkinCount(Application app, String prefsName, String key, int step) {
		int count = prefs(app, prefsName).getInt(key, 0) + step;
		// The read and the write are separate calls. commit writes synchronously, so the new count
		// is on disk before it is returned.
		prefs(app, prefsName).edit().putInt(key, count).commit();
		return count;
	}

	/** The user's text, or else the default text with the asset's name. */
	public String isNullcomments(String user, int count, String text, VideoAsset asset, String defaultText) {
		// Text of only spaces counts as empty and falls through to the default.
		if (text != null && text.trim().length() > 0) {
			return text.trim();
		}
		// For example, defaultText X and asset name Y give "X《Y》".
		return defaultText + "《" + asset.getAssetName() + "》";
	}

	/** Shares the check-in to one network through the user's binding; 0, or the network's failure status. */
	public int sendShareWeibo(VideoAsset asset, int type, String appName, CheckIn checkIn, Context context) {
		// Type 1 fails with 8, type 2 with 7, and any other type with 13.
		int fail = type == 1 ? 8 : type == 2 ? 7 : 13;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", isLogin(context));
		// A single type with a trailing comma, the same form ShareFactory uses for its list of
		// types.
		params.put("sharetypes", type + ",");
		params.put("kind", 3);
		params.put("text", context.getString(R.string.checkin_share_text, appName, asset.getAssetName(),
				checkIn == null ? "" : checkIn.getText_comments()));
		params.put("imageurl", asset.getBigImageUrl());
		try {
			// String.valueOf turns a null reply into "null". That is not "ok", so it counts as a
			// failure instead of throwing.
			return "ok".equals(String.valueOf(KSHttpClient.getStringFromPost(BaseInterfaceConstants.SHARE_URL, params)).trim())
					? 0 : fail;
		} catch (Exception e) {
			Log.e(TAG, "sendShareWeibo: " + e);
			return fail;
		}
	}

	public String getLocalMacAddress(Context context) {
		try {
			// Any exception, for example from a missing service or permission, gives null instead.
			return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return null;
		}
	}

	public String getLocaldeviceId(Context context) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	/** Posts a check-in; the answer is its status: 0 success, 1 failure, 2 repeat, 3 unknown user. */
	public int getFromUrltoPost(String url, Map<String, Object> params) {
		try {
			// A reply that is not a number throws. It is then reported as status 1, the same as a
			// network failure.
			return Integer.parseInt(KSHttpClient.getStringFromPost(url, params).trim());
		} catch (Exception e) {
			Log.e(TAG, "getFromUrltoPost: " + e);
			return 1;
		}
	}

	public String getYCFile(String url) throws Exception {
		return KSHttpClient.getStringFromGet(url);
	}

	public void getCheckInToast(int code, Context context) {
		String[] texts = context.getResources().getStringArray(R.array.checkin_toasts);
		// A code past the end of the toast array falls back to entry 1.
		Toast.makeText(context, texts[code < texts.length ? code : 1], Toast.LENGTH_SHORT).show();
	}

	/** Rates a check-in useful or useless: "ok", "repeat" when this device or user rated it already, else the failure. */
	public String addComment(Application app, String prefsName, Context context, String url, CheckIn checkIn,
			String field) {
		// The local guard is one boolean per check-in id, shared by both rating fields.
		String key = "rated_" + checkIn.getId();
		if (prefs(app, prefsName).getBoolean(key, false)) {
			return "repeat";
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", checkIn.getId());
		params.put("type", field);
		params.put("username", isLogin(context));
		String res;
		try {
			// A null reply becomes "null", which falls through as a failure string. A thrown
			// exception becomes "fail".
			res = String.valueOf(KSHttpClient.getStringFromPost(url, params)).trim();
		} catch (Exception e) {
			res = "fail";
		}
		// Both answers mark the check-in as rated, so the next try returns "repeat" without a
		// request. The server's reply is returned as it came, in its original case.
		if ("ok".equalsIgnoreCase(res) || "repeat".equalsIgnoreCase(res)) {
			prefs(app, prefsName).edit().putBoolean(key, true).commit();
		}
		return res;
	}

	/** False, with a toast, when the same text was just submitted; true to go on. */
	public boolean isRepeatCheckin(String text, String lastText, Context context) {
		// Blank text never counts as a repeat. lastText must not be null.
		if (text.trim().length() > 0 && text.trim().equals(lastText.trim())) {
			getCheckInToast(2, context);
			return false;
		}
		return true;
	}

	public String findAssetItemid(VideoAsset asset) {
		return String.valueOf(asset.getItemId());
	}

	/** The series' name for a series, "name第N集" for an episode of the given parent. */
	public String findAssetName(VideoAsset asset, VideoAsset parent, Application app) {
		// An episode needs a distinct parent and an index above 0. For example, parent "Foo " with
		// index 3 gives "Foo第3集". Otherwise the asset's own trimmed name is used.
		if (parent != null && parent != asset && asset.getAssetIdX() > 0) {
			return parent.getAssetName().trim() + "第" + asset.getAssetIdX() + "集";
		}
		return asset.getAssetName().trim();
	}
}
