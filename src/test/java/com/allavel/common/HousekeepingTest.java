/*
 * Checks the update offer and app activation against the stub server. The update test adds a newer
 * version to the server's list and removes it in finally, so later tests see the list unchanged.
 * The activation test calls appActive twice and expects one install record.
 */
package com.allavel.common;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import com.allavel.vodapp.Start;


import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.MenuActive;
import stubserver.MenuUpdate;

@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest {

	@BeforeClass
	public static void server() throws Exception {
		stubserver.StubServer.start();
	}

	@Test
	public void updateIsOfferedOnlyForANewerVersion() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Cleared before each call so checkUpdate checks again within the same process.
		UpdateUtil.checked = false;
		UpdateUtil.checkUpdate(activity);
		Start.run(1000);
		// With the stub's versions unchanged, no dialog appears within a second.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Appends a version with code 2; its description becomes the dialog message.
		MenuUpdate.versions.put(new JSONObject().put("versionCode", 2).put("versionName", "2.0")
				.put("url", "http://www.appvendor.example/download/KSVOD.apk").put("description", "新版"));
		try {
			UpdateUtil.checked = false;
			UpdateUtil.checkUpdate(activity);
			Start.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("新版", Shadows.shadowOf(dialog).getMessage().toString());
		} finally {
			// Removes the last entry, the one added above, even if an assert failed.
			MenuUpdate.versions.remove(MenuUpdate.versions.length() - 1);
		}
	}

	@Test
	public void activationIsStoredOnce() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppActiveUtil.appActive(activity, "kstest");
		Start.waitFor(() -> AppActiveUtil.getActiveInfo(activity) != null);
		// The second call, made after activation info exists, must not reach the server again.
		AppActiveUtil.appActive(activity, "kstest");
		Start.run(500);
		assertEquals(1, MenuActive.installs.stream().filter(i -> "kstest".equals(i.optString("partner"))).count());
		// The stored token must equal the preference saved under ACTIVEINFO_KEY.
		assertEquals(AppActiveUtil.getActiveInfo(activity).getString("token"), PreferenceSetting
				.getSharedPreferences(activity, AppActiveUtil.ACTIVEINFO_KEY, new String(AppActiveUtil.S)));
	}
}
