/*
 * Fetches an ad page over HTTP, decodes it as text and shows it in this web view, reporting each
 * outcome to the handler as a message whose what is an AdContext code and whose arg1 is a seconds
 * count. loadAdUrl(String) does the blocking fetch, then hands the page to loadAdUrl(String,
 * String), which posts the display to the activity's main thread. setAdActivity must therefore be
 * called before any fetch succeeds.
 */
package com.altara.ads.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import com.altara.ads.AdSize;
import com.altara.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * The web view an ad is shown in. loadAdUrl may be called on any thread: the ad is fetched on the
 * calling thread, the page is loaded on the main thread, and the outcome goes to the handler as
 * the AdContext.MSGTYPE_* codes.
 */
public class MyWebView extends WebView {
	private Handler iHandler;
	private Activity iActivity;
	private AdView iAdView;
	private String iUserAgent;

	/**
	 * The AdSize is ignored; this constructor behaves exactly like the two-argument one.
	 */
	public MyWebView(Context context, AdSize adSize, Handler handler) {
		this(context, handler);
	}

	public MyWebView(Context context, Handler handler) {
		super(context);
		iHandler = handler;
		getSettings().setJavaScriptEnabled(true);
		AdUtil.setUserAgent(this);
		// kept for the worker thread, which may not touch the web view
		iUserAgent = getSettings().getUserAgentString();
	}

	public void setAdActivity(Activity activity) {
		iActivity = activity;
	}

	public void setAdView(AdView adView) {
		iAdView = adView;
	}

	/**
	 * GETs the ad: a status other than 200 or an I/O failure is a network error, "banner: false"
	 * or an empty page no fill; an "adrefresh" header asks for a reload after that many seconds.
	 */
	public void loadAdUrl(String url) {
		// iAdView is optional and is only read here, for the log line.
		AdUtil.log("loadAdUrl " + url + (iAdView != null ? ", size " + iAdView.getiAdSize() : ""));
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Both the connect and the read time out after 20 s, and either failure is reported as
			// a network error.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setRequestProperty("User-Agent", iUserAgent);
			if (conn.getResponseCode() != 200) {
				send(AdContext.MSGTYPE_AD_NETWORK_ERROR, 0);
				return;
			}
			// The banner header is checked before the body is read, so a no-fill answer never
			// downloads the page.
			if ("false".equalsIgnoreCase(conn.getHeaderField("banner"))) {
				send(AdContext.MSGTYPE_AD_NO_FILL, 0);
				return;
			}
			InputStream in = conn.getInputStream();
			if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
				in = new GZIPInputStream(in);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// With a non-empty buffer, read blocks until at least one byte arrives, so the loop
			// ends only at end of stream (-1).
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			String type = conn.getContentType();
			int at = type == null ? -1 : type.toLowerCase().indexOf("charset=");
			// For "text/html; charset=GBK", at is 11 and substring(19) gives "GBK". With no
			// charset, utf-8 is used. An unknown charset name throws UnsupportedEncodingException,
			// an IOException, so it ends as a network error.
			String html = out.toString(at < 0 ? "utf-8" : type.substring(at + 8).trim());
			if (html.trim().length() == 0) {
				send(AdContext.MSGTYPE_AD_NO_FILL, 0);
				return;
			}
			// Off the main thread the page is only queued here, so the refresh message sent below
			// can reach the handler before RECEIVED.
			loadAdUrl(url, html);
			String refresh = conn.getHeaderField("adrefresh");
			// "30" sends NEED_RELOAD with arg1 30, and "0" or "-5" sends NOT_RELOAD. A missing or
			// non-numeric header sends nothing. Digits beyond int range make parseInt throw, which
			// the catch below reports as an internal error.
			if (refresh != null && refresh.trim().matches("-?\\d+")) {
				int seconds = Integer.parseInt(refresh.trim());
				send(seconds > 0 ? AdContext.MSGTYPE_AD_NEED_RELOAD : AdContext.MSGTYPE_AD_NOT_RELOAD, seconds);
			}
		} catch (IOException e) {
			AdUtil.log("loadAdUrl", e.toString());
			send(AdContext.MSGTYPE_AD_NETWORK_ERROR, 0);
		} catch (Exception e) {
			AdUtil.log("loadAdUrl", e.toString());
			send(AdContext.MSGTYPE_AD_INTERNAL_ERROR, 0);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Shows the given page on the main thread, then reports it received and shown. */
	public void loadAdUrl(final String baseUrl, final String html) {
		iActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The ad's own URL is the base, so relative links and resources in the page
				// resolve against it.
				loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
				// Both messages follow loadDataWithBaseURL returning, which starts the load; the
				// page need not have finished rendering yet.
				send(AdContext.MSGTYPE_AD_RECEIVED, 0);
				send(AdContext.MSGTYPE_AD_PRESENT_SCREEN, 0);
			}
		});
	}

	private void send(int what, int arg1) {
		// arg2 is always 0; receivers read only what and arg1.
		iHandler.sendMessage(iHandler.obtainMessage(what, arg1, 0));
	}
}
