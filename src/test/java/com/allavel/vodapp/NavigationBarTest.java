/*
 * Checks the bottom navigation bar on RecommendActivity: the find tab's highlighted background,
 * where each entry of the more-menu grid leads and which extras it hands over, the software list
 * behind one entry, and the unread-message badge. All tests run against the StubServer and log in
 * through the UserService singleton, so the logged-in user carries over from call to call.
 * NavigationBar exposes tv_find, menuGrid and messageCount as static fields, which the tests read
 * and reset directly.
 */
package com.allavel.vodapp;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allavel.ksfamily.KSApp;
import com.allavel.ksfamily.KSFamilyListActivity;
import com.allavel.other.KSAboutActivity;
import com.allavel.other.KSHelpActivity;
import com.allavel.other.PreferenceSettingActivity;
import com.allavel.user.UserService;
import com.allavel.user.UserServiceTest;
import com.allavel.user.message.UserMessageService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NavigationBarTest {

	@BeforeClass
	public static void server() throws Exception {
		stubserver.StubServer.start();
	}

	/**
	 * Opens the more menu and taps one grid position, returning the intent that tap starts. The
	 * empty loop first drains every intent already queued on the activity's shadow, so the
	 * returned intent can only come from this tap and not from an earlier one.
	 */
	static Intent pick(Activity a, int position) {
		ShadowActivity shadow = Shadows.shadowOf(a);
		while (shadow.getNextStartedActivity() != null) {
		}
		a.findViewById(R.id.v_bottom_more).performClick();
		NavigationBar.menuGrid.performItemClick(null, position, 0);
		return shadow.getNextStartedActivity();
	}

	@Test
	public void menuItemsOpenTheirScreensWithWhatTheyAreHanded() throws Exception {
		// The login happens before the activity is built, so the bar is set up for a logged-in
		// user.
		assertEquals("ok", UserService.getInstance().doLogin(RuntimeEnvironment.getApplication(), "lily", "123456"));
		Activity a = Robolectric.buildActivity(RecommendActivity.class).setup().get();
		// On RecommendActivity the find tab's background is created from bar_find_h.
		assertEquals(R.drawable.bar_find_h, Shadows.shadowOf(NavigationBar.tv_find.getBackground()).getCreatedFromResId());
		assertEquals(RankingActivity.class.getName(), pick(a, 0).getComponent().getClassName());
		// Position 1 names its target through a string resource, so the expected class name is
		// read from that same resource.
		assertEquals(a.getString(R.string.loginHomeActivity), pick(a, 1).getComponent().getClassName());
		Intent settings = pick(a, 2);
		assertEquals(PreferenceSettingActivity.class.getName(), settings.getComponent().getClassName());
		// The settings entry must pass SystemConfigFilter as true; the default false makes a
		// missing extra fail.
		assertTrue(settings.getBooleanExtra("SystemConfigFilter", false));
		assertEquals(KSFamilyListActivity.class.getName(), pick(a, 4).getComponent().getClassName());
		Intent help = pick(a, 5);
		assertEquals(KSHelpActivity.class.getName(), help.getComponent().getClassName());
		// The help screen receives a serialized KSApp whose app name must equal the app_name
		// string.
		assertEquals(a.getString(R.string.app_name), ((KSApp) help.getSerializableExtra("ksAppInfo")).getAppname());
		assertEquals(ExchangeListActivity.class.getName(), pick(a, 6).getComponent().getClassName());
		Intent about = pick(a, 7);
		// The about screen is built from the intent the menu handed over, and its text must hold
		// the partner string, "1.0" and the download address.
		String shown = text(Robolectric.buildActivity(KSAboutActivity.class, about).setup().get());
		assertTrue(shown.contains(a.getString(R.string.partner)) && shown.contains("1.0")
				&& shown.contains(InterfaceConstants.APP_DOWNLOAD_URL));
	}

	/**
	 * Reads the text of the first child of the content frame; that child must be a TextView or the
	 * cast throws.
	 */
	static String text(Activity a) {
		return ((TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	@Test
	public void softwareListShowsTheServersAppsWithTheirLinks() throws Exception {
		ExchangeListActivity a = Robolectric.buildActivity(ExchangeListActivity.class).setup().get();
		// The list fills asynchronously, so the count is compared only once it is non-zero;
		// exactly two apps must arrive.
		Start.waitFor(() -> a.getListAdapter().getCount() > 0);
		assertEquals(2, a.getListAdapter().getCount());
		// Tapping the second app starts an intent whose data string is that app's download link.
		Shadows.shadowOf(a.getListView()).performItemClick(1);
		assertEquals("http://www.appvendor.example/download/account.apk",
				Shadows.shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void unreadMessagesShowOnTheBadge() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		assertEquals("ok", UserService.getInstance().doLogin(app, "kevin", "123456"));
		// kevin sends lily a message before she logs in, so she has at least one unread message.
		assertEquals("ok", UserMessageService.getInstance().doReplyMsg("kevin", "lily", "0", "在吗", "0", app));
		assertEquals("ok", UserService.getInstance().doLogin(app, "lily", "123456"));
		// messageCount is static, so it is zeroed before the activity is built to keep a count
		// left by another test from reaching the badge.
		NavigationBar.messageCount = 0;
		final TextView badge = (TextView) Robolectric.buildActivity(RecommendActivity.class).setup().get()
				.findViewById(R.id.v_update_message);
		Start.waitFor(() -> badge.getVisibility() == View.VISIBLE);
		// The badge must show a positive number with no leading zero, optionally followed by a
		// plus sign, such as "1" or "99+".
		assertTrue(badge.getText().toString().matches("[1-9][0-9]*\\+?"));
	}
}
