/*
 * Intercepts the ad page's load errors and link taps, turning them into handler messages and
 * activity launches. setAdActivity must be called before a link is tapped, because both handled
 * link kinds start an activity from iActivity.
 */
package com.altara.ads.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altara.ads.AdActivity;
import com.altara.ads.AdView;

import java.util.HashMap;

/**
 * Follows the ad page: a load error is a network error; a tapped umsg: link, such as
 * umsg://itent?a=web&u=http%3A%2F%2F...&m=1, becomes an AdActivity action (host = action, query
 * a/u/m = params); a tapped http link opens in the browser. Both leave the application.
 */
public class MyWebViewClient extends WebViewClient {
	private AdView iAdView;
	private Handler iHandler;
	private Activity iActivity;

	/** adView is null for the full-screen ad. */
	public MyWebViewClient(AdView adView, Handler handler) {
		iAdView = adView;
		iHandler = handler;
	}

	public void setAdActivity(Activity activity) {
		iActivity = activity;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		AdUtil.log("onReceivedError " + errorCode + " " + description + (iAdView == null ? " (full screen)" : ""));
		// Every error code is reported the same way, as an empty network-error message with no
		// arguments.
		iHandler.sendEmptyMessage(AdContext.MSGTYPE_AD_NETWORK_ERROR);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (AdUtil.isUmessageUri(uri)) {
			HashMap<String, String> params = new HashMap<String, String>();
			// Only a, u and m are copied; a missing key still goes into the map, with a null
			// value.
			for (String key : new String[] { "a", "u", "m" }) {
				params.put(key, uri.getQueryParameter(key));
			}
			AdActivity.launchAdActivity(iActivity, new BundleData(uri.getHost(), params));
		} else if (AdUtil.isHttp(uri)) {
			iActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} else {
			// Returning false lets the web view load any other scheme itself, and no
			// leave-application message is sent.
			return false;
		}
		// Sent after the launch call returns, for both the umsg: and the http case.
		iHandler.sendEmptyMessage(AdContext.MSGTYPE_AD_LEAVE_APPLICATION);
		return true;
	}
}
