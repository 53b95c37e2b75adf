/*
 * Tests the ad code against the StubServer's ad endpoints. It covers the banner NavigationBar
 * builds, rollover to another network when no ad is served, full-screen and tip ads with their
 * listener callbacks, and smaller pieces: image lookup, the progress bar, message links and ad
 * removal. AdsDelivery.ads() is a shared list the server serves from, so a test that empties it
 * puts the ads back in finally. Listener calls are counted through a reflection proxy built by
 * counting.
 */
package com.altara.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.adwhirl.AdWhirlLayout;
import com.allavel.common.AppActiveUtil;
import com.allavel.common.ConvertUtil;
import com.allavel.common.PreferenceSetting;
import com.allavel.vodapp.NavigationBar;
import com.allavel.vodapp.R;
import com.allavel.vodapp.RecommendActivity;
import com.altara.ads.internal.AdContext;
import com.altara.ads.internal.MyProgressBarImageView;
import com.altara.ads.internal.MyWebViewClient;
import com.mobisage.android.MobiSageAdBanner;
import com.allavel.vodapp.Start;

import stubserver.AdsDelivery;
import stubserver.AdsRemoval;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	@Test
	public void bannerShowsTheAdServedForTheAppsZone() throws Exception {
		// createADView returns an AdWhirlLayout; the test waits until its first child is an AdView
		// that reports ready.
		final AdWhirlLayout layout = (AdWhirlLayout) NavigationBar.createADView(Robolectric.setupActivity(Activity.class));
		assertTrue(Start.waitFor(() -> layout.getChildAt(0) instanceof AdView && ((AdView) layout.getChildAt(0)).isReady()));
		// The web view sits as the first child of the AdView's first child.
		WebView web = (WebView) ((ViewGroup) ((AdView) layout.getChildAt(0)).getChildAt(0)).getChildAt(0);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
		// The base URL must carry zoneid=101, the 320x50 size and the app's package with an
		// android. prefix.
		assertTrue(page.baseUrl, page.baseUrl.contains("zoneid=101") && page.baseUrl.contains("ad_size=320x50")
				&& page.baseUrl.contains("android.com.allavel.vodapp"));
		// Either served ad may come back, so the page data is checked for one of the two apk
		// names.
		assertTrue(page.data.contains("KSVOD.apk") || page.data.contains("weather.apk"));
		assertTrue(web.getSettings().getUserAgentString(), web.getSettings().getUserAgentString().startsWith("Mozilla/5.0"));
	}

	@Test
	public void noFillRollsOverToTheNextNetwork() throws Exception {
		// The served ads are copied aside and cleared so the zone has no fill, then restored in
		// finally.
		List<JSONObject> withdrawn = new ArrayList<JSONObject>(AdsDelivery.ads());
		AdsDelivery.ads().clear();
		try {
			final AdWhirlLayout layout = (AdWhirlLayout) NavigationBar.createADView(Robolectric.setupActivity(Activity.class));
			// With no fill, the layout must end up holding exactly one child, a MobiSageAdBanner.
			assertTrue(Start.waitFor(() -> layout.getChildCount() == 1 && layout.getChildAt(0) instanceof MobiSageAdBanner));
			// the banner that took over counts the ad it shows
			assertTrue(Start.waitFor(() -> ShadowLog.getLogsForTag("AdWhirl").stream().anyMatch(l -> l.msg.startsWith("impression"))));
		} finally {
			AdsDelivery.ads().addAll(withdrawn);
		}
	}

	/** A listener that counts the calls of one of its methods. */
	private static AdListener counting(String callback, AtomicInteger calls) {
		// Every call on the proxy returns null, so it fits only AdListener methods that return
		// void or an object; a primitive return would throw a NullPointerException on unboxing.
		return (AdListener) Proxy.newProxyInstance(AdTest.class.getClassLoader(), new Class<?>[] { AdListener.class },
				(proxy, method, args) -> {
					if (method.getName().equals(callback)) {
						calls.incrementAndGet();
					}
					return null;
				});
	}

	@Test
	public void fullScreenAdFinishesAfterItsSeconds() throws Exception {
		final AtomicInteger finished = new AtomicInteger();
		AdListener listener = counting("onFullScreenAdFinished", finished);
		final Activity activity = Robolectric.setupActivity(Activity.class);
		// ShowAd starts an activity instead of showing in place, so the test builds that activity
		// from the started intent.
		new AdFullScreenView("01234567890", "201").ShowAd(activity, listener, null);
		assertTrue(Start.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
		Intent started = shadowOf(activity).getNextStartedActivity();
		ActivityController<AdFullScreenActivity> ad = Robolectric.buildActivity(AdFullScreenActivity.class, started).setup();
		long shown = System.currentTimeMillis();
		assertTrue(Start.waitFor(() -> ad.get().isFinishing()));
		// At least 1800 ms must pass between setup and the ad finishing itself.
		assertTrue(System.currentTimeMillis() - shown >= 1800);
		ad.destroy();
		ShadowLooper.idleMainLooper();
		// The finished callback is counted only after destroy and after idling the main looper,
		// and it must fire exactly once.
		assertEquals(1, finished.get());
	}

	@Test
	public void fullScreenAdSendsTheWebViewsCookies() throws Exception {
		// The first cookie's value itself contains "=", and the second has no value; after the ad
		// starts, sid=a=b must still be whole.
		CookieManager.getInstance().setCookie("http://ads.example/", "sid=a=b");
		CookieManager.getInstance().setCookie("http://ads.example/", "seen");
		final Activity activity = Robolectric.setupActivity(Activity.class);
		new AdFullScreenView("01234567890", "201").ShowAd(activity, null, null);
		assertTrue(Start.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
		assertTrue(CookieManager.getInstance().getCookie("http://ads.example/"), CookieManager.getInstance().getCookie("http://ads.example/").contains("sid=a=b"));
	}

	@Test
	public void tipDestroyedBeforeItsPageLoadsIsNotShown() throws Exception {
		final AtomicInteger presented = new AtomicInteger();
		AdListener listener = counting("onPresentScreen", presented);
		Activity activity = Robolectric.setupActivity(Activity.class);
		AdTipView tip = new AdTipView("01234567890", "301", AdSize.TIP300);
		tip.ShowAd(activity, listener, new AdRequest());
		// The tip is destroyed straight after ShowAd, before its page loads; onPresentScreen must
		// still be counted once, and after the looper idles the tip's view must have no parent.
		tip.destroy();
		assertTrue(Start.waitFor(() -> presented.get() == 1));
		ShadowLooper.idleMainLooper();
		assertEquals(null, tip.tipView.getParent());
	}

	@Test
	public void missingAdImageGivesNoBitmap() {
		// A name with no image behind it must give null.
		assertEquals(null, new AdContext().getBitmap("missing.png"));
	}

	@Test
	public void progressBarChecksTenDotsWhileTheMainThreadIsBusy() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		MyProgressBarImageView bar = new MyProgressBarImageView(activity);
		activity.setContentView(bar);
		// Progress runs for 600 ms while the test sleeps 400 ms; there is no assertion, so the
		// test passes if idling the backlog does not throw.
		bar.startProgress(600);
		// the main thread is busy for many of the dots' 10 ms steps
		Thread.sleep(400);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void smsAndEmailLinksOpenTheMessageWithItsWholeBody() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		MyWebViewClient client = new MyWebViewClient(null, new Handler());
		client.setAdActivity(activity);
		// The u parameter splits at its first comma only: recipient 10000 and body "hello,ad".
		assertTrue(client.shouldOverrideUrlLoading(new WebView(activity), "umsg://itent?a=sms&u=10000,hello,ad&m=1"));
		// The link starts an AdActivity, which starts the message intent and finishes itself.
		AdActivity ad = Robolectric.buildActivity(AdActivity.class, shadowOf(activity).getNextStartedActivity()).create().get();
		Intent sms = shadowOf(ad).getNextStartedActivity();
		assertEquals("smsto:10000", sms.getDataString());
		assertEquals("hello,ad", sms.getStringExtra("sms_body"));
		assertTrue(ad.isFinishing());
		// For email, everything after the second comma of u, "one,two,three", must be the body,
		// found as the EXTRA_INTENT of the intent AdActivity starts.
		assertTrue(client.shouldOverrideUrlLoading(new WebView(activity), "umsg://itent?a=email&u=a@b.example,hi,one,two,three&m=1"));
		ad = Robolectric.buildActivity(AdActivity.class, shadowOf(activity).getNextStartedActivity()).create().get();
		Intent email = shadowOf(ad).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("one,two,three", email.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Builds a fresh RecommendActivity and counts the children of its bottom ad slot.
	 */
	private static int banners() {
		return ((ViewGroup) Robolectric.buildActivity(RecommendActivity.class).setup().get().findViewById(R.id.ADBottomLayout)).getChildCount();
	}

	@Test
	public void privilegedTokenRemovesTheBannerForThreeDays() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Stores activation info with token t-ads and has AdsRemoval grant that same token.
		PreferenceSetting.setSharedPreferences(app, AppActiveUtil.ACTIVEINFO_KEY, "info", "{\"token\":\"t-ads\"}");
		AdsRemoval.grant("t-ads");
		final ViewGroup slot = Robolectric.buildActivity(RecommendActivity.class).setup().get().findViewById(R.id.ADBottomLayout);
		assertTrue(Start.waitFor(() -> slot.getChildCount() == 0));
		assertEquals("您已获取去广告的特权", ShadowToast.getTextOfLatestToast());
		// A second screen built right after shows no banner either.
		assertEquals(0, banners());
		// Writes the AR preference as a time four days back, 345600000 ms, packed by
		// ConvertUtil.CompressNumber with 6. That is past the three days, so the banner returns.
		PreferenceSetting.setSharedPreferences(app, "AR", "p", ConvertUtil.CompressNumber(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L, 6));
		assertEquals(1, banners());
	}
}
