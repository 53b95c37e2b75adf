package com.lanterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.KaixinApi;

@RunWith(RobolectricTestRunner.class)
public class KaiXinTest {

	@Test
	public void signInWithPasswordThenPostAndFindUsers() throws Exception {
		stubserver.StubServer.start();
		KaiXin kaixin = new KaiXin("key", "secret");
		assertNull(kaixin.requestAccessToken("kxuser", "wrong"));
		assertNotNull(kaixin.requestAccessToken("kxuser", "kx123456"));
		assertTrue(kaixin.sendRecord("今天看了《江湖旅人》", null));
		assertEquals("今天看了《江湖旅人》", KaixinApi.POSTS.get(KaixinApi.POSTS.size() - 1).getString("content"));

		// only the users that exist are found, and only they take a fan (from any KaiXin, as the token is shared)
		assertEquals("莉莉", kaixin.FindIdUser("10002,99999").get(0).getName());
		assertEquals(1, kaixin.FindIdUser("10002,99999").size());
		assertTrue(new KaiXin().addFan("10002"));
		assertFalse(kaixin.addFan("99999"));
	}
}
