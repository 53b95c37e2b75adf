/*
 * Runs, in one test against the stub server, each KaiXin client call and three KaixinService
 * calls, printing every result. It then shows the full-screen ad and the tip ad on a bare
 * Robolectric activity through one listener. The ad half relies on Start's helpers to pump the
 * main looper while loading runs elsewhere. Nothing is asserted: a failing call shows up only as
 * an exception.
 */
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
import com.lanterel.Service.KaixinService;
import com.lanterel.entity.Oauth;

import java.util.concurrent.atomic.AtomicInteger;

import kx2_4j.AppStatus;
import kx2_4j.http.AccessToken;

import stubserver.StubServer;

/**
 * The README's example: the parts that nothing in the app calls yet, against the replacement server.
 * Each Kaixin call, with the server's answer; the full-screen ad and the tip ad on a screen.
 * Run: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void example() throws Exception {
		// Started first so every call below reaches the stub server.
		StubServer.start();

		KaiXin kaixin = new KaiXin("key", "secret");
		// This token feeds showUser, CreateDiary and the Oauth built below.
		AccessToken token = kaixin.requestAccessToken("kxuser", "kx123456");
		System.out.println("Kaixin token: " + token.getToken());
		System.out.println("Kaixin me: " + kaixin.showUser(token).getName());
		System.out.println("Kaixin post stored: " + kaixin.sendRecord("今天看了《江湖旅人》", null));
		System.out.println("Kaixin diary stored: " + kaixin.CreateDiary("观影", "《江湖旅人》很好看", token));
		System.out.println("Kaixin album stored: " + kaixin.CreatePhotoAlbum("剧照"));
		// get(0) throws if the server returns no user for that id.
		System.out.println("Kaixin user 10002: " + kaixin.FindIdUser("10002").get(0).getName());
		for (AppStatus status : kaixin.getAppStatus("10001,10002")) {
			System.out.println("Kaixin app status of " + status.getUid() + ": " + status.getStatus());
		}
		System.out.println("Kaixin fan of 10002: " + kaixin.addFan("10002"));
		// The Oauth carries the token just obtained, so the KaixinService calls act as the same
		// user.
		Oauth oauth = new Oauth(token.getToken(), "1.0", "HMAC-SHA1", "key");
		System.out.println("Kaixin service, me: " + new KaixinService().getUserInfo("json", oauth));
		System.out.println("Kaixin service, friend 10002 added: " + new KaixinService().addFriend("10002", "json", oauth));
		new KaixinService().CreateDiary("观影", "又看了一遍", "json", oauth);

		// Counts onReceiveAd calls across both ads; the final wait stops at 2, one for each ad.
		final AtomicInteger received = new AtomicInteger();
		AdListener listener = new AdListener() {
			public void onReceiveAd(Ad ad) { System.out.println("ad received"); received.incrementAndGet(); }
			public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) { System.out.println("no ad: " + error); }
			public void onPresentScreen(Ad ad) { }
			public void onDismissScreen(Ad ad) { }
			public void onLeaveApplication(Ad ad) { }
			public void onFullScreenAdFinished() { System.out.println("full-screen ad finished"); }
		};
		Activity screen = Robolectric.setupActivity(Activity.class);
		new AdFullScreenView("01234567890", "201").ShowAd(screen, listener, new AdRequest());
		// Showing the full-screen ad ends with an activity start request on the screen, which the
		// example picks up here.
		Start.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		// Android starts the ad's screen; here the example does that host's part.
		Intent shown = shadowOf(screen).getNextStartedActivity();
		ActivityController<AdFullScreenActivity> ad = Robolectric.buildActivity(AdFullScreenActivity.class, shown).setup();
		// Only if the ad finishes within ten seconds is the rest of its lifecycle driven; the 200
		// ms run then lets follow-up messages be handled.
		if (Start.waitFor(() -> ad.get().isFinishing())) {
			ad.pause().stop().destroy();
			Start.run(200);
		}

		new AdTipView("01234567890", "301", AdSize.TIP300).ShowAd(screen, listener, new AdRequest());
		// waitFor gives up after ten seconds without failing, so a missing tip ad shows only as a
		// missing "ad received" line.
		Start.waitFor(() -> received.get() == 2);
	}
}
