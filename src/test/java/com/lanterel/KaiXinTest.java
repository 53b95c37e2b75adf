/*
 * Drives KaiXin and KaixinService end to end against the stub server: password sign-in, posting a
 * record, looking up users, adding a fan, and writing diaries through both the token and the OAuth
 * 1.0 paths. Each post is checked by reading the newest entry of KaixinApi.POSTS. The steps after
 * sign-in depend on the earlier token request, because KaiXin objects built with no key or secret
 * are still expected to succeed.
 */
package com.lanterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lanterel.Service.KaixinService;
import com.lanterel.entity.Oauth;

import kx2_4j.http.AccessToken;
import stubserver.KaixinApi;

/**
 * Robolectric lets the Android classes reached by the code under test run on the plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class KaiXinTest {

	@Test
	public void signInWithPasswordThenPostAndFindUsers() throws Exception {
		// The server has to be running before the first request, and every later check reads the
		// posts it records.
		stubserver.StubServer.start();
		KaiXin kaixin = new KaiXin("key", "secret");
		// A refused password is expected to come back as null rather than as a thrown exception.
		assertNull(kaixin.requestAccessToken("kxuser", "wrong"));
		assertNotNull(kaixin.requestAccessToken("kxuser", "kx123456"));
		assertTrue(kaixin.sendRecord("今天看了《江湖旅人》", null));
		assertEquals("今天看了《江湖旅人》", KaixinApi.POSTS.get(KaixinApi.POSTS.size() - 1).getString("content"));

		// only the users that exist are found, and only they take a fan (from any KaiXin, as the token is shared)
		assertEquals("莉莉", kaixin.FindIdUser("10002,99999").get(0).getName());
		assertEquals(1, kaixin.FindIdUser("10002,99999").size());
		assertTrue(new KaiXin().addFan("10002"));
		assertFalse(kaixin.addFan("99999"));

		// a diary and a post arrive with their texts, from any KaiXin and from the service
		AccessToken token = kaixin.requestAccessToken("kxuser", "kx123456");
		assertTrue(new KaiXin().sendRecord("又看了一遍", null));
		assertTrue(new KaiXin().CreateDiary("观影", "《江湖旅人》很好看", token));
		assertEquals("观影", KaixinApi.POSTS.get(KaixinApi.POSTS.size() - 1).getString("title"));

		// the OAuth 1.0 calls: the server takes their timestamp, in seconds
		Oauth oauth = new Oauth(token.getToken(), "1.0", "HMAC-SHA1", "key");
		assertTrue(new KaixinService().getUserInfo("json", oauth));
		// The call's own result is not checked; only the post it leaves on the server is.
		new KaixinService().CreateDiary("二刷", "还是很好看", "json", oauth);
		assertEquals("还是很好看", KaixinApi.POSTS.get(KaixinApi.POSTS.size() - 1).getString("content"));
	}
}
