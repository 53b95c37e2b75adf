/*
 * Builds the ad request URL by adding client, app and device parameters to a fixed ad-server
 * address, and keeps a cache of bitmaps loaded from the classpath. An instance built from an
 * AdView serves banner requests through getAdReqBaseUrl, which reads the ids, size and test mode
 * from the view. An instance built from an Activity serves full-screen requests through
 * getFullScreenAdReqBaseUrl, which reads the ids and size given to the setters. Both builders use
 * the private helpers for serial number, network type and SIM operator, which read iContext, and
 * both take the screen size from AdUtil.GetScreenRect.
 */
package com.altara.ads.internal;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.altara.ads.AdSize;
import com.altara.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdContext {
	/**
	 * Sent as client_sdk_version, and SDK_TYPE as client_sdk, in every request URL from both
	 * builders.
	 */
	public static final String SDK_VERSION = "0.3"; // sdk version
	public static final String SDK_TYPE = "android";
	// ad content type
	private static final String adContentType = "html";

	/**
	 * Message codes 0 to 9; each value is distinct, so a receiver can tell them apart in one
	 * switch.
	 */
	public static final int MSGTYPE_AD_INVALID_REQUEST = 0;
	public static final int MSGTYPE_AD_NO_FILL = 1;
	public static final int MSGTYPE_AD_NETWORK_ERROR = 2;
	public static final int MSGTYPE_AD_INTERNAL_ERROR = 3;
	public static final int MSGTYPE_AD_RECEIVED = 4;

	public static final int MSGTYPE_AD_PRESENT_SCREEN = 5;
	public static final int MSGTYPE_AD_DISMISS_SCREEN = 6;
	public static final int MSGTYPE_AD_LEAVE_APPLICATION = 7;


	public static final int MSGTYPE_AD_NEED_RELOAD = 8;
	public static final int MSGTYPE_AD_NOT_RELOAD = 9;

	/**
	 * Size, publish id and ad id are read only by getFullScreenAdReqBaseUrl; the banner builder
	 * reads the same values from the AdView instead.
	 */
	private AdSize adSize;

	private Activity iActivity;
	private Context iContext;

	private String publishId;
	private String adId;

	// cache loaded bitmaps
	private HashMap<String, Bitmap> iBitmaps = new HashMap<String, Bitmap>();

	// holding a ui object: full screen ads use the activity, banner ads hold the ad view.
	private AdView iAdView;

	/**
	 * The address already holds a query string and does not end in "&", so both builders append
	 * "&" before adding their own parameters.
	 */
	private static final String SDK_ADSOURCE_URL = "http://ads.example/www/delivery/al.php?layerstyle=geocities&align=right&padding=2&closetext=%5BClose%5D";

	/**
	 * Banner form: iActivity stays null, so getAdReqBaseUrl is the builder for this instance; it
	 * takes its activity from the view.
	 */
	public AdContext(AdView adView) {

		this.iAdView = adView;
		this.iContext = adView.getContext();
	}

	/**
	 * Full-screen form: iAdView stays null, so getFullScreenAdReqBaseUrl is the builder for this
	 * instance; iContext holds the application context, and the activity is kept for screen
	 * metrics.
	 */
	public AdContext(Activity activity) {
		this.iActivity = activity;
		this.iContext = activity.getApplicationContext();
	}

	/**
	 * Returns the telephony device id, or the ro.serialno system property when that id is null;
	 * callers catch any exception from here and then send an empty m_sn.
	 */
	private String getMobileSN() {
		TelephonyManager tm = (TelephonyManager) iContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String sn = tm.getDeviceId();

		// fall back to the serial number system property
		if (sn == null) {
			// Starts empty, so a failed reflective lookup below returns "" rather than null.
			sn = "";
			try {
				// SystemProperties is a hidden platform class, so it is reached by reflection; get
				// returns "unknown" when ro.serialno is not set.
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class, String.class);
				sn = (String) (get.invoke(c, "ro.serialno", "unknown"));
			} catch (Exception ignored) {
			}
		}

		return sn;
	}

	// pvt method which works for both banner ad and full screen ad.
	private String getMobileNettype() {
		// Stays "none" when there is no active network.
		String rst_type = "none";

		ConnectivityManager connManager = (ConnectivityManager) iContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkinfo = connManager.getActiveNetworkInfo();

		if (networkinfo != null) {
			// Only Wi-Fi is named; any other active network type is reported as mobile.
			if (networkinfo.getType() == ConnectivityManager.TYPE_WIFI) {
				rst_type = "wifi";
			} else {
				rst_type = "mobile";
			}
		}

		return rst_type;
	}

	// pvt method
	private String getMobileOperator() {

		TelephonyManager tm = (TelephonyManager) iContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getSimOperator gives the MCC+MNC code, and only when the SIM is ready; every other SIM
		// state sends an empty operator_type.
		return tm.getSimState() == TelephonyManager.SIM_STATE_READY ? tm.getSimOperator() : "";

	}

	/**
	 * Needs the Activity constructor and setAdSize, setPublishId and setAdId to have run first,
	 * since it reads iActivity, adSize, publishId and adId.
	 */
	public String getFullScreenAdReqBaseUrl() {

		String url = AdContext.SDK_ADSOURCE_URL;

		// With SDK_ADSOURCE_URL this takes the first branch and adds "&"; an address with no "?"
		// would get "?" instead.
		if (url.indexOf("?") != -1) { // url exists parameters
			if (!url.endsWith("&")) {
				url += "&";
			}
		} else {
			url += "?";
		}

		// Send ad request. Including mobile info in request
		HashMap<String, String> map = new HashMap<String, String>();

		// add some system info
		String key_client_sdk = "client_sdk";
		String value_client_sdk = AdContext.SDK_TYPE;
		map.put(key_client_sdk, value_client_sdk);

		// set sdk version
		String key_client_sdk_version = "client_sdk_version";
		String value_client_sdk_version = SDK_VERSION;
		map.put(key_client_sdk_version, value_client_sdk_version);

		// set publish id
		String key_publish_id = "publish_id";
		// Null until setPublishId is called; URLEncoder.encode below does not accept a null value,
		// so the setters must run first.
		String value_publish_id = this.publishId;
		map.put(key_publish_id, value_publish_id);

		// set bannerid
		String key_banner_id = "zoneid";
		String value_banner_id = this.adId;
		map.put(key_banner_id, value_banner_id);

		String key_app_name = "app_name";
		String value_app_name = "";
		// Yields versionCode.android.package, e.g. version 12 of com.example.app gives
		// "12.android.com.example.app"; if the package is not found the value stays "".
		try {
			String package_name = iContext.getPackageName();
			PackageManager pm = iContext.getPackageManager();

			PackageInfo package_info = pm.getPackageInfo(package_name, 0);
			int app_version = package_info.versionCode;
			value_app_name = String.valueOf(app_version) + "." + "android"
					+ "." + package_name;

		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		map.put(key_app_name, value_app_name);

		// set ad size
		String key_ad_size = "ad_size";
		// setAdSize must have been called, or toString here throws on a null adSize.
		String value_ad_size = this.adSize.toString();
		map.put(key_ad_size, value_ad_size);

		String key_output = "output";
		String value_output = AdContext.adContentType;
		map.put(key_output, value_output);

		// Ad test ?
		String key_adtest = "adtest";
		// Full-screen requests always send adtest=no; only the banner builder can send yes.
		String value_adtest = "no";

		map.put(key_adtest, value_adtest);

		// u_w screen width
		// u_h screen height
		// m_brand phone brand
		// m_product phone model
		// m_sn phone sn(serial number)
		// m_nettype contains: wifi,mobile,none
		// operator_type sim operator code
		// android system version.
		Rect rect = AdUtil.GetScreenRect(this.iActivity);
		// The screen size comes from iActivity, which only the Activity constructor sets.
		final int u_w = rect.width();
		final int u_h = rect.height();
		map.put("u_w", new StringBuilder().append(u_w).toString());
		map.put("u_h", new StringBuilder().append(u_h).toString());

		String key_m_brand = "m_brand";
		String value_m_brand = android.os.Build.BRAND;
		map.put(key_m_brand, value_m_brand);

		String key_m_product = "m_product";
		String value_m_product = android.os.Build.MODEL;
		map.put(key_m_product, value_m_product);

		String key_android_sdk = "android_sdk";
		// SDK_INT as a decimal string, e.g. "19".
		String value_android_sdk = "" + android.os.Build.VERSION.SDK_INT;
		map.put(key_android_sdk, value_android_sdk);

		String key_m_sn = "m_sn";
		String value_m_sn = "";
		// Each device lookup is wrapped, so a failure still sends the key, with an empty value.
		try {
			value_m_sn = getMobileSN();
		} catch (Exception ep) {
			ep.printStackTrace();
		}
		map.put(key_m_sn, value_m_sn);

		String key_m_nettype = "m_nettype";
		String value_m_nettype = "";
		try {
			value_m_nettype = getMobileNettype();
		} catch (Exception ep) {
			ep.printStackTrace();
		}
		map.put(key_m_nettype, value_m_nettype);

		String key_operator_type = "operator_type";
		String value_operator_type = "";
		try {
			value_operator_type = getMobileOperator();
		} catch (Exception ep) {
			ep.printStackTrace();
		}
		map.put(key_operator_type, value_operator_type);

		// Traversal map , append params to request string
		Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
		// HashMap iteration order is unspecified, so parameter order in the URL can vary; "&" is
		// added only between pairs, so the URL never ends in "&".
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			String value = entry.getValue();
			String valueEncode = "";
			try {
				// Only values are UTF-8 encoded, keys are not; a model "Galaxy S" becomes
				// "Galaxy+S". An encoding failure sends an empty value.
				valueEncode = URLEncoder.encode(value, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			url += key + "=" + valueEncode;
			// separate params
			if (iter.hasNext()) {
				url += "&";
			}

		}

		return url;
	}

	/**
	 * Needs the AdView constructor; every id, the size, the test flag and the activity are read
	 * from iAdView on each call, and the setter fields are not used.
	 */
	public String getAdReqBaseUrl() {
		String url = AdContext.SDK_ADSOURCE_URL;

		if (url.indexOf("?") != -1) { // url exists parameters
			if (!url.endsWith("&")) {
				url += "&";
			}
		} else {
			url += "?";
		}

		// Send ad request. Including mobile info in request
		HashMap<String, String> map = new HashMap<String, String>();

		// add some system info
		String key_client_sdk = "client_sdk";
		String value_client_sdk = AdContext.SDK_TYPE;
		map.put(key_client_sdk, value_client_sdk);

		// set sdk version
		String key_client_sdk_version = "client_sdk_version";
		String value_client_sdk_version = SDK_VERSION;
		map.put(key_client_sdk_version, value_client_sdk_version);

		// set publish id
		String key_publish_id = "publish_id";
		String value_publish_id = iAdView.getiPublishId();
		map.put(key_publish_id, value_publish_id);

		// set bannerid
		String key_banner_id = "zoneid";
		String value_banner_id = iAdView.getiAdId();
		map.put(key_banner_id, value_banner_id);

		String key_app_name = "app_name";
		String value_app_name = "";
		try {
			// Uses the view's own context here, while the device helpers below use iContext, which
			// the AdView constructor set from the same view.
			String package_name = iAdView.getContext().getPackageName();
			PackageManager pm = iAdView.getContext().getPackageManager();

			PackageInfo package_info = pm.getPackageInfo(package_name, 0);
			int app_version = package_info.versionCode;
			value_app_name = String.valueOf(app_version) + "." + "android"
					+ "." + package_name;

		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		map.put(key_app_name, value_app_name);

		// set ad size
		String key_ad_size = "ad_size";
		String value_ad_size = iAdView.getiAdSize().toString();
		map.put(key_ad_size, value_ad_size);

		String key_output = "output";
		String value_output = AdContext.adContentType;
		map.put(key_output, value_output);

		// Ad test ?
		String key_adtest = "adtest";
		String value_adtest = "no";
		// Test mode comes from the view and is the only difference in parameter values from the
		// full-screen builder.
		if (iAdView.isTestAd()) {
			value_adtest = "yes";
		}

		map.put(key_adtest, value_adtest);

		// u_w screen width
		// u_h screen height
		// m_brand phone brand
		// m_product phone model
		// m_sn phone sn(serial number)
		// m_nettype contains: wifi,mobile,none
		// operator_type sim operator code
		// android system version.
		Rect rect = AdUtil.GetScreenRect(iAdView.getiActivity());
		// The width and height come from the activity the ad view reports.
		final int u_w = rect.width();
		final int u_h = rect.height();
		map.put("u_w", new StringBuilder().append(u_w).toString());
		map.put("u_h", new StringBuilder().append(u_h).toString());

		String key_m_brand = "m_brand";
		String value_m_brand = android.os.Build.BRAND;
		map.put(key_m_brand, value_m_brand);

		String key_m_product = "m_product";
		String value_m_product = android.os.Build.MODEL;
		map.put(key_m_product, value_m_product);

		String key_android_sdk = "android_sdk";
		String value_android_sdk = "" + android.os.Build.VERSION.SDK_INT;
		map.put(key_android_sdk, value_android_sdk);

		String key_m_sn = "m_sn";
		String value_m_sn = "";
		try {
			value_m_sn = getMobileSN();
		} catch (Exception ep) {
			ep.printStackTrace();
		}
		map.put(key_m_sn, value_m_sn);

		String key_m_nettype = "m_nettype";
		String value_m_nettype = "";
		try {
			value_m_nettype = getMobileNettype();
		} catch (Exception ep) {
			ep.printStackTrace();
		}
		map.put(key_m_nettype, value_m_nettype);

		String key_operator_type = "operator_type";
		String value_operator_type = "";
		try {
			value_operator_type = getMobileOperator();
		} catch (Exception ep) {
			ep.printStackTrace();
		}
		map.put(key_operator_type, value_operator_type);

		// Traversal map , append params to request string
		Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			String value = entry.getValue();
			String valueEncode = "";
			try {
				valueEncode = URLEncoder.encode(value, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			url += key + "=" + valueEncode;
			// separate params
			if (iter.hasNext()) {
				url += "&";
			}

		}

		return url;
	}

	// get Content from resources
	private Bitmap getBitmapFromClass(String resource) {
		// Looks the path up on the classpath through this class; an absent resource returns null
		// without decoding.
		InputStream stream = this.getClass().getResourceAsStream(resource);
		if (stream == null) {
			return null;
		}
		Bitmap rst = null;
		try {
			// decodeStream returns null for data it cannot decode; the finally block closes the
			// stream whether decoding succeeds or throws.
			rst = BitmapFactory.decodeStream(stream);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return rst;
	}

	/**
	 * Loads classpath resource res/<key> under this package once and serves later calls from
	 * iBitmaps; the cache is never cleared, so bitmaps live as long as this instance.
	 */
	public Bitmap getBitmap(String key) {
		String resource_path_prefix = "/com/altara/ads/internal/res/";
		Bitmap rst = this.iBitmaps.get(key);
		// Only successful loads are cached, so a missing or undecodable resource is looked up
		// again on every call.
		if (rst == null) {
			String resource_path = resource_path_prefix + key;
			rst = getBitmapFromClass(resource_path);
			if (rst != null) {
				this.iBitmaps.put(key, rst);
			}
		}

		return rst;
	}

	public AdSize getAdSize() {
		return adSize;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public String getPublishId() {
		return publishId;
	}

	public void setPublishId(String publishId) {
		this.publishId = publishId;
	}

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	/**
	 * Leaves the context, activity and ad view null; both URL builders read those fields, so they
	 * need one of the other constructors.
	 */
	public AdContext() {
	}
}
