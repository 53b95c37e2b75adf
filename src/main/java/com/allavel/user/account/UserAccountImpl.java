/*
 * Stores one account as three strings in the preferences file named by UserAccountHelper.PROKEY.
 * addAccount overwrites any account already there, and removeAccount empties the whole file.
 */
package com.allavel.user.account;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

/**
 * Keeps the account in the app's own preferences (the same file and keys as the helper's
 * fallback), so no system authenticator is needed and getIBinder has nothing to bind.
 */
public class UserAccountImpl implements UserAccountInterface {

	private SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(UserAccountHelper.PROKEY, 0);
	}

	public UserInfo getAccount(Context context) {
		SharedPreferences settings = prefs(context);
		String username = settings.getString("username", "");
		String password = settings.getString("password", "");
		// Either field blank, which includes never saved, means no account.
		if (username.trim().length() == 0 || password.trim().length() == 0) {
			return null;
		}
		UserInfo userInfo = new UserInfo();
		userInfo.setUsername(username);
		userInfo.setPassword(password);
		// Defaults to "0" when no share type was saved.
		userInfo.setShareType(settings.getString("usersharetype", "0"));
		return userInfo;
	}

	public boolean addAccount(String username, String password, int shareType, Context context) {
		// The share type is stored as text, and commit reports whether the write reached disk.
		return prefs(context).edit().putString("username", username).putString("password", password)
				.putString("usersharetype", String.valueOf(shareType)).commit();
	}

	public boolean removeAccount(Context context) {
		// clear removes every key in the file, not only the three written here.
		return prefs(context).edit().clear().commit();
	}

	public IBinder getIBinder(Service service, Intent intent) {
		return null;
	}
}
