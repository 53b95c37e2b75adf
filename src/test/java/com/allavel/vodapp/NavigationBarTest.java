package com.allavel.vodapp;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allavel.ksfamily.KSApp;
import com.allavel.ksfamily.KSFamilyListActivity;
import com.allavel.other.KSAboutActivity;
import com.allavel.other.KSHelpActivity;
import com.allavel.other.PreferenceSettingActivity;
import com.allavel.user.UserLoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NavigationBarTest {

	@BeforeClass
	public static void server() throws Exception {
		stubserver.StubServer.start();
	}

	static Intent pick(Activity a, int position) {
		ShadowActivity shadow = Shadows.shadowOf(a);
		while (shadow.getNextStartedActivity() != null) {
		}
		a.findViewById(R.id.v_bottom_more).performClick();
		NavigationBar.menuGrid.performItemClick(null, position, 0);
		return shadow.getNextStartedActivity();
	}

	@Test
	public void menuItemsOpenTheirScreensWithWhatTheyAreHanded() {
		Activity a = Robolectric.buildActivity(RankingActivity.class).setup().get();
		assertEquals(RankingActivity.class.getName(), pick(a, 0).getComponent().getClassName());
		assertEquals(UserLoginActivity.class.getName(), pick(a, 1).getComponent().getClassName());
		Intent settings = pick(a, 2);
		assertEquals(PreferenceSettingActivity.class.getName(), settings.getComponent().getClassName());
		assertTrue(settings.getBooleanExtra("SystemConfigFilter", false));
		assertEquals(KSFamilyListActivity.class.getName(), pick(a, 4).getComponent().getClassName());
		Intent help = pick(a, 5);
		assertEquals(KSHelpActivity.class.getName(), help.getComponent().getClassName());
		assertEquals(a.getString(R.string.app_name), ((KSApp) help.getSerializableExtra("ksAppInfo")).getAppname());
		assertEquals(ExchangeListActivity.class.getName(), pick(a, 6).getComponent().getClassName());
		Intent about = pick(a, 7);
		String shown = text(Robolectric.buildActivity(KSAboutActivity.class, about).setup().get());
		assertTrue(shown.contains(a.getString(R.string.partner)) && shown.contains("1.0")
				&& shown.contains(InterfaceConstants.APP_DOWNLOAD_URL));
	}

	static String text(Activity a) {
		return ((TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	@Test
	public void softwareListShowsTheServersAppsWithTheirLinks() throws Exception {
		ExchangeListActivity a = Robolectric.buildActivity(ExchangeListActivity.class).setup().get();
		for (int i = 0; i < 100 && a.getListAdapter().getCount() == 0; i++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, a.getListAdapter().getCount());
		Shadows.shadowOf(a.getListView()).performItemClick(1);
		assertEquals("http://www.appvendor.example/download/account.apk",
				Shadows.shadowOf(a).getNextStartedActivity().getDataString());
	}
}
