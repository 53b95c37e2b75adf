/*
 * Both calls write one verbose line through Log with the context's simple class name, so they
 * print nothing while Log.DEBUG is false.
 */
package com.allavel.common;

import android.content.Context;

/** Wraps the analytics agent, which this build does not carry: the calls only log the screen. */
public class MobclickAgentWrapper {

	static String TAG = "MobclickAgentWrapper";

	public static void onResume(Context context) {
		Log.v(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.v(TAG, "onPause " + context.getClass().getSimpleName());
	}
}
