/*
 * Holds the session in one eagerly created instance: the user name and the bound share types, both
 * filled only by a successful doLogin. login routes to the login screen or straight to the target
 * screen. doLogin asks the server through UserInfoCrypto and stores the account with
 * UserAccountHelper. autologin replays that stored account in the background at a later start.
 */
package com.allavel.user;

import android.content.Context;
import android.content.Intent;

import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.Log;
import com.allavel.user.account.UserAccountHelper;
import com.allavel.user.account.UserInfo;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The logged-in user: name and bound share accounts, the login against the user server, and the
 * account kept by UserAccountHelper for the next start.
 */
public class UserService {
	private static final String TAG = "UserService";
	private static UserService instance = new UserService();

	private String username;
	/**
	 * Starts empty, never null, so callers can loop over it before any login. doLogin replaces it
	 * as a whole.
	 */
	private ArrayList<ShareObject> shareList = new ArrayList<ShareObject>();

	public static UserService getInstance() {
		return instance;
	}

	/** The logged-in user's name, null when logged out. */
	public String getUsername() {
		return username;
	}

	public boolean islogin(Context context) {
		// A name of only spaces counts as logged out.
		return username != null && username.trim().length() > 0;
	}

	public ArrayList<ShareObject> getShareList() {
		return shareList;
	}

	public void login(Context context) {
		login(context, null);
	}

	/** Opens the login screen; once logged in, the activity named by homeActivity (if any). */
	public void login(Context context, String homeActivity) {
		Intent intent = new Intent();
		// A logged-in user without a target still sees the login screen.
		if (islogin(context) && homeActivity != null) {
			intent.setClassName(context, homeActivity);
		} else {
			intent.setClass(context, UserLoginActivity.class);
			intent.putExtra("homeActivity", homeActivity);
		}
		context.startActivity(intent);
	}

	/**
	 * Asks the server; "ok" logs the user in and keeps the account, any other reply is the
	 * server's refusal. Runs off the UI thread.
	 */
	public String doLogin(Context context, String name, String password) throws Exception {
		JSONObject req = new JSONObject();
		req.put("action", "login");
		// The name is URL-encoded in GBK inside the JSON, while the password goes in as it is.
		req.put("username", URLEncoder.encode(name, "GBK"));
		req.put("password", password);
		String res = UserInfoCrypto.post(BaseInterfaceConstants.USER_LOGIN_URL, req.toString());
		Log.v(TAG, "login response:" + res);
		// A reply that is not JSON, or one without "result", throws to the caller.
		JSONObject obj = new JSONObject(res);
		String result = obj.getString("result");
		if (!"ok".equals(result)) {
			return result;
		}
		ArrayList<ShareObject> shares = new ArrayList<ShareObject>();
		JSONArray types = obj.getJSONArray("shares");
		for (int i = 0; i < types.length(); i++) {
			shares.add(new ShareObject(types.getInt(i)));
		}
		// The session changes only after "shares" has parsed in full, so a bad list leaves the
		// earlier session in place.
		shareList = shares;
		username = name;
		UserAccountHelper helper = UserAccountHelper.getInstance();
		helper.init(context.getApplicationContext());
		// Only the first bound type is kept with the account, or 0 when none is bound.
		helper.addAccount(name, password, shares.isEmpty() ? 0 : shares.get(0).getSharetype(), context);
		return result;
	}

	/** Logs in again in the background with the kept account, when nobody is logged in. */
	public static void autologin(final Context context) {
		// A session that is already running is left alone.
		if (instance.islogin(context)) {
			return;
		}
		UserAccountHelper helper = UserAccountHelper.getInstance();
		helper.init(context.getApplicationContext());
		final UserInfo userInfo = helper.getAccount(context);
		if (userInfo == null) {
			return;
		}
		new Thread() {
			public void run() {
				try {
					instance.doLogin(context, userInfo.getUsername(), userInfo.getPassword());
				} catch (Exception e) {
					// A failed replay is only logged, and the user stays logged out.
					Log.e(TAG, "autologin failed: " + e);
				}
			}
		}.start();
	}
}
