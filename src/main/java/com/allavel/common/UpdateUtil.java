/*
 * Runs the version check on a worker thread and posts the dialog to the activity's UI thread. The
 * static checked flag limits this to one successful check per process.
 */
package com.allavel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Self-update: asks the server for the newest version once per run and offers its download
 * when it is newer than the installed one.
 */
public class UpdateUtil {

	static String TAG = "UpdateUtil";

	static boolean checked = false;

	public static void checkUpdate(final Activity activity) {
		if (checked) {
			return;
		}
		// Set before the thread starts, so calls made while a check is still running return at
		// once.
		checked = true;
		new Thread(new Runnable() {
			public void run() {
				try {
					final JSONObject jo = new JSONObject(KSHttpClient.getStringFromGet(
							BaseInterfaceConstants.UPDATE_URL + "?packagename=" + activity.getPackageName()));
					int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
					// A whole-number comparison of build codes: a server code of 12 against an
					// installed 11 offers the update, while an equal or lower code does nothing.
					if (jo.getInt("versionCode") > installed) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								offer(activity, jo);
							}
						});
					}
				} catch (Exception e) {
					// Cleared on any failure, including a missing versionCode, so a later
					// checkUpdate tries again.
					checked = false;
					Log.e(TAG, "update check failed: " + e);
				}
			}
		}).start();
	}

	static void offer(final Activity activity, final JSONObject jo) {
		// Android fails to show a dialog on an activity that is finishing, so the offer is dropped
		// in that case.
		if (activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle("发现新版本 " + jo.optString("versionName"))
				.setMessage(jo.optString("description"))
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(jo.optString("url"))));
					}
				})
				.setNegativeButton("以后再说", null).show();
	}
}
