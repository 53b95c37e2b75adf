package com.lanterel;

import static org.junit.Assert.assertEquals;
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
	public void signInWithPasswordThenPost() throws Exception {
		stubserver.StubServer.start();
		KaiXin kaixin = new KaiXin("key", "secret");
		assertNull(kaixin.requestAccessToken("kxuser", "wrong"));
		assertNotNull(kaixin.requestAccessToken("kxuser", "kx123456"));
		assertTrue(kaixin.sendRecord("今天看了《江湖旅人》", null));
		assertEquals("今天看了《江湖旅人》", KaixinApi.POSTS.get(KaixinApi.POSTS.size() - 1).getString("content"));
	}
}
