/*
 * Each call forwards to android.util.Log, and a null message is written as the text null.
 */
package com.allavel.common;

/**
 * The app's log: android.util.Log behind one switch, so that a release build can keep quiet.
 */
public class Log {

	/**
	 * Public and mutable: clearing it silences v, d and i, while e always logs.
	 */
	public static boolean DEBUG = true;

	public static void v(String tag, String msg) {
		if (DEBUG) android.util.Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (DEBUG) android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (DEBUG) android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}
}
