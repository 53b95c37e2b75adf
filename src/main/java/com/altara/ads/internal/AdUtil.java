/*
 * Static helpers shared by the ad classes: debug logging under one tag, an emulator check from
 * Build fields, a user agent for HttpURLConnection and WebView requests, a manifest permission
 * check, and URI scheme tests. The screen helpers read DisplayMetrics from an activity and divide
 * pixel values by the display density or keep them, depending on whether the app declares
 * FLAG_SUPPORTS_SCREEN_DENSITIES. GetScreenRect supplies the u_w and u_h values that AdContext
 * sends in ad requests.
 */
package com.altara.ads.internal;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.util.Locale;

public class AdUtil {
	/**
	 * Every log call in this class writes under this tag at debug level.
	 */
	public static final String TAG = "UMADS";
	
	public static void log(String msg) {
		Log.d(TAG, msg);
	}
	
	public static void log(String s1, String s2) {
		Log.d(TAG, s1 + ":" + s2);
	}
	
	public static boolean checkEmulator() {
		// True only when BOARD, DEVICE and BRAND all match the generic values checked here; any
		// one real value gives false.
		return "unknown".equals(Build.BOARD) && "generic".equals(Build.DEVICE) && "generic".equals(Build.BRAND);
	}
	
	public static DisplayMetrics getDefaultDisplay(final Activity activity) {
		final DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		return displaymetrics;
	}

	// builds the user agent; a fallback string is composed when the WebView gives none
	private static String GetUserAgent(Context context) {
		String rst = null;

		// rst is always null at this point, so a WebView is created on every call.
		if (rst == null) {
			WebView webview = new WebView(context);
			rst = webview.getSettings().getUserAgentString();
			// A null, empty or "Java0" agent is replaced by a composed string naming the OS,
			// Android release, locale and model.
			if (rst == null || rst.length() == 0 || rst.equals("Java0")) {
				String osName = System.getProperty("os.name", "Linux");
				String androidVersion = "Android " + android.os.Build.VERSION.RELEASE;
				Locale locale = Locale.getDefault();
				// Locale zh_CN gives "zh-cn"; an empty language becomes "en", and an empty country
				// leaves the language alone.
				String language = locale.getLanguage().toLowerCase(Locale.US);
				if (language.length() == 0)
					language = "en";
				String country = locale.getCountry().toLowerCase(Locale.US);
				if (country.length() > 0)
					language = language + "-" + country;
				String device = android.os.Build.MODEL + " Build/"
						+ android.os.Build.ID;
				rst = "Mozilla/5.0 (" + osName + "; U; " + androidVersion + "; " + language
						+ "; " + device + ") AppleWebKit/0.0 (KHTML, like Gecko) "
						+ "Version/0.0 Mobile Safari/0.0";
			}
			// The suffix is added to the WebView agent and to the composed one alike.
			rst = rst + " (Mobile; afma-sdk-a-v" + "4.1.1" + ")";
		}
		return rst;
	}

	public static void setUserAgent(HttpURLConnection httpurlconnection,
			Context context) {
		// Must run before the connection connects, as request properties cannot be set after that.
		httpurlconnection.setRequestProperty("User-Agent", GetUserAgent(context));
	}
	
	/**
	 * INTERNET is checked before ACCESS_NETWORK_STATE, and only the first missing permission is
	 * logged.
	 */
	public static boolean checkPermission(Context context) {
		boolean rst = false;
		
		final PackageManager packagemanager = context.getPackageManager();
		
		final String package_name = context.getPackageName();
		// Any result other than PERMISSION_DENIED counts as granted, so true is returned only when
		// neither check is denied.
		if (packagemanager.checkPermission("android.permission.INTERNET", package_name) == PackageManager.PERMISSION_DENIED) {
			AdUtil.log("INTERNET permissions must be enabled in AndroidManifest.xml.");
		} else if (packagemanager.checkPermission("android.permission.ACCESS_NETWORK_STATE", package_name) == PackageManager.PERMISSION_DENIED) {
			AdUtil.log("ACCESS_NETWORK_STATE permissions must be enabled in AndroidManifest.xml.");
		} else {
			rst = true;
		}
		return rst;
	}
	

	public static void setUserAgent(WebView webview) {
		Context context = webview.getContext();
		Context applicationContext = context.getApplicationContext();
		
		// The temporary WebView used to read the default agent is built from the application
		// context, not the view's own context.
		String userAgent = AdUtil.GetUserAgent(applicationContext);
		
		WebSettings webSettings = webview.getSettings();
		webSettings.setUserAgentString(userAgent);
	}
	
	public static boolean isHttp(Uri aUri) {
		String scheme = aUri.getScheme();
		// A URI with no scheme gives null here, and equalsIgnoreCase(null) is false, so such a URI
		// is not http.
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme);
	}
	
	public static boolean isUmessageUri(Uri aUri) {
		String scheme = aUri.getScheme();
		return "umsg".equalsIgnoreCase(scheme);
	}
	
	/**
	 * Divides by density, truncating, only when the app declares FLAG_SUPPORTS_SCREEN_DENSITIES;
	 * otherwise i is returned unchanged.
	 */
	private static int fixScreen(Context c, float density, int i) {
		if ((c.getApplicationInfo().flags & ApplicationInfo.FLAG_SUPPORTS_SCREEN_DENSITIES) != 0) {
			Log.d(TAG, "fixScreen f " + density);
			Log.d(TAG, "fixScreen i " + i);
			i = (int) (i / density);
		}
		return i;
	}
	
	/**
	 * The reverse of fixScreen: divides only when the app does not declare
	 * FLAG_SUPPORTS_SCREEN_DENSITIES.
	 */
	private static int fixScreen2(Context c, float density, int i) {
		if ((c.getApplicationInfo().flags & ApplicationInfo.FLAG_SUPPORTS_SCREEN_DENSITIES) == 0) {
			Log.d(TAG, "fixScreen f " + density);
			Log.d(TAG, "fixScreen i " + i);
			i = (int) (i / density);
		}
		return i;
	}

	public static Rect GetScreenRect(Activity activity) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		// Scales pixels up by density and rounds: 720 px at density 2.0 gives 1440.5, truncated to
		// 1440.
		int u_w = (int) (displaymetrics.widthPixels * displaymetrics.density + 0.5F);
		int u_h = (int) (displaymetrics.heightPixels * displaymetrics.density + 0.5F);

		Log.d(TAG, "displaymetrics.density" + displaymetrics.density);
		Log.d(TAG, "displaymetrics.widthPixels" + displaymetrics.widthPixels);
		Log.d(TAG, "displaymetrics.heightPixels" + displaymetrics.heightPixels);

		// With the density flag set, 1440 is divided back to 720; without it, 1440 is returned.
		u_w = fixScreen(activity, displaymetrics.density, u_w);
		u_h = fixScreen(activity, displaymetrics.density, u_h);
		Log.d(TAG, "GetScreenRect u_w" + u_w);
		Log.d(TAG, "GetScreenRect u_h" + u_h);
		
		return new Rect(0, 0, u_w, u_h);
	}

	/**
	 * Length 100 at density 1.5 gives 66 when the app lacks the density flag, and 100 when it has
	 * it.
	 */
	public static int GetRealLength(Activity activity, int length) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		return fixScreen2(activity, displaymetrics.density, length);
	}
	
	/**
	 * Same computation as GetRealLength.
	 */
	public static int GetRealLength1(Activity activity, int length) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		return fixScreen2(activity, displaymetrics.density, length);
	}

	/*
	 * s_w is w
	 * img_h is h
	 * img_w is W
	 */
	public static int GetScale(int s_w, int img_h, int img_w) {
		// Integer arithmetic truncates: s_w 320, img_h 50, img_w 480 gives 16000 / 480 = 33; an
		// img_w of 0 throws ArithmeticException.
		return s_w * img_h / img_w;
	}
}
