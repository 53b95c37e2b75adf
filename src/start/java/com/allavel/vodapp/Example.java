package com.allavel.vodapp;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;

import com.altara.ads.Ad;
import com.altara.ads.AdFullScreenActivity;
import com.altara.ads.AdFullScreenView;
import com.altara.ads.AdListener;
import com.altara.ads.AdRequest;
import com.altara.ads.AdSize;
import com.altara.ads.AdTipView;
import com.lanterel.KaiXin;

import stubserver.StubServer;

/**
 * The README's example: the parts that nothing in the app calls yet, against the replacement server.
 * A Kaixin sign-in and post; the full-screen ad and the tip ad on a screen.
 * Run: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void example() throws Exception {
		StubServer.start();

		KaiXin kaixin = new KaiXin("key", "secret");
		System.out.println("Kaixin token: " + kaixin.requestAccessToken("kxuser", "kx123456").getToken());
		System.out.println("Kaixin post stored: " + kaixin.sendRecord("今天看了《江湖旅人》", null));

		AdListener listener = new AdListener() {
			public void onReceiveAd(Ad ad) { System.out.println("ad received"); }
			public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) { System.out.println("no ad: " + error); }
			public void onPresentScreen(Ad ad) { }
			public void onDismissScreen(Ad ad) { }
			public void onLeaveApplication(Ad ad) { }
			public void onFullScreenAdFinished() { System.out.println("full-screen ad finished"); }
		};
		Activity screen = Robolectric.setupActivity(Activity.class);
		new AdFullScreenView("01234567890", "201").ShowAd(screen, listener, new AdRequest());
		Start.run(1000);
		// Android starts the ad's screen; here the example does that host's part.
		Intent shown = shadowOf(screen).getNextStartedActivity();
		ActivityController<AdFullScreenActivity> ad = Robolectric.buildActivity(AdFullScreenActivity.class, shown).setup();
		Start.run(3000);
		if (ad.get().isFinishing()) {
			ad.pause().stop().destroy();
			Start.run(200);
		}

		new AdTipView("01234567890", "301", AdSize.TIP300).ShowAd(screen, listener, new AdRequest());
		Start.run(2000);
	}
}
