/*
 * Walks a recommendation through the app. It is posted from an episode page's share dialog, then
 * shows in the feed tab, on the poster's page with its count, and in another user's personal list,
 * and each list opens the asset. Two more tests drive the feed and poster-page activities through
 * an early pause and resume, and through a held or down StubServer. They check for duplicate-free
 * rows, a footer that ignores taps, and the message shown in place of an empty list. StubServer's
 * held and down flags are static and seen by every test, so each test that sets them resets them
 * in a finally block.
 */
package com.allavel.vodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.KSHttpClient;
import com.allavel.common.RecommendAsset;
import com.allavel.common.RecommendAsset4Wy;
import com.allavel.user.UserService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RecommendActivityTest {

	@BeforeClass
	public static void server() throws Exception {
		stubserver.StubServer.start();
	}

	/**
	 * Switches the host to one tab, builds the activity that tab's intent names, and returns it
	 * cast to type; type must be an Activity subclass, or asSubclass throws a ClassCastException.
	 */
	static <T> T tab(android.app.TabActivity host, int index, Class<T> type) {
		host.getTabHost().setCurrentTab(index);
		Intent intent = shadowOf(shadowOf(host.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		return type.cast(Robolectric.buildActivity(type.asSubclass(android.app.Activity.class), intent).setup().get());
	}

	@Test
	public void episodeRecommendationReachesFeedPosterPageAndPersonalList() throws Exception {
		RecommendActivity find = Robolectric.buildActivity(RecommendActivity.class).setup().get();
		// With nobody logged in, the personal tab shows the needLogin view.
		PerRecommendActivity loggedOut = tab(find, 0, PerRecommendActivity.class);
		assertEquals(View.VISIBLE, loggedOut.findViewById(R.id.needLogin).getVisibility());

		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		Start.bindDownloadService();
		UserService.getInstance().doLogin(app, "tester", "123456");
		final EpisodeAssetActivity page = Robolectric.buildActivity(EpisodeAssetActivity.class,
				new Intent().putExtra("assetKey", "1001_0").putExtra("assetType", "10")).setup().get();
		// The share button is pressed only once watch-now exists and is enabled, which here marks
		// the page as loaded.
		Start.waitFor(() -> page.findViewById(R.id.watchnowbutton) != null && page.findViewById(R.id.watchnowbutton).isEnabled());
		page.findViewById(R.id.share_button).performClick();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// Ticks the checkin_sinaweibo_cbox box, enters the review text and confirms; the dialog
		// closing marks the post as done.
		dialog.findViewById(R.id.checkin_sinaweibo_cbox).performClick();
		((EditText) dialog.findViewById(R.id.sendrecommendcontent)).setText("好看");
		dialog.findViewById(R.id.recommendpop_Ok_button).performClick();
		Start.waitFor(() -> !dialog.isShowing());

		// The newest feed entry, position 0, must be the one tester just posted.
		final WyRecommendActivity feed = tab(find, 1, WyRecommendActivity.class);
		Start.waitFor(() -> feed.getListAdapter().getCount() > 0);
		RecommendAsset4Wy posted = (RecommendAsset4Wy) feed.getListAdapter().getItem(0);
		assertEquals("tester", posted.getUserName());
		assertEquals("1001_0", posted.getAssetKey());
		// Tapping it opens the poster's tab page; its first tab lists the poster's entries, and
		// the count label must match the number of rows, so two rows give "已点评2部视频".
		feed.getListView().performItemClick(null, 0, 0);
		WyRecommendDetailTab poster = Robolectric.buildActivity(WyRecommendDetailTab.class,
				shadowOf(feed).getNextStartedActivity()).setup().get();
		final WyRecommendDetailActivity entries = tab(poster, 0, WyRecommendDetailActivity.class);
		Start.waitFor(() -> entries.getListAdapter().getCount() > 0);
		assertEquals("1001_0", ((RecommendAsset4Wy) entries.getListAdapter().getItem(0)).getAssetKey());
		assertEquals("已点评" + entries.getListAdapter().getCount() + "部视频",
				((TextView) poster.findViewById(R.id.txtrecommendcount)).getText().toString());

		// After switching to 小明, the personal tab must list asset 1001_0 first with its name, and
		// a tap must pass that key on.
		UserService.getInstance().doLogin(RuntimeEnvironment.getApplication(), "小明", "xiaoming");
		final PerRecommendActivity per = tab(find, 0, PerRecommendActivity.class);
		Start.waitFor(() -> per.getListAdapter().getCount() > 0);
		ListAdapter list = per.getListAdapter();
		assertEquals("1001_0", ((RecommendAsset) list.getItem(0)).getAssetKey());
		assertEquals("江湖旅人", ((RecommendAsset) list.getItem(0)).getAssetName());
		per.getListView().performItemClick(null, 0, 0);
		assertEquals("1001_0", shadowOf(per).getNextStartedActivity().getStringExtra("assetKey"));
	}

	/** The feed and a poster's page, opened and resumed again at once (before their load has begun), show each entry once. */
	@Test
	public void feedAndPosterPageResumedWhileLoadingShowEachEntryOnce() throws Exception {
		// Adds one entry for reviewer straight through the recommend-add URL, so the poster page
		// has something to list without going through the share dialog.
		KSHttpClient.getStringFromGet(BaseInterfaceConstants.RECOMMEND_ADD_URL + "?username=reviewer&assetId=1001&idx=0"
				+ "&assetitemId=0&assetKey=1001_0&assetName=&assetType=10&bigImageUrl=&imageUrl=&category=&finished=0"
				+ "&showTime=&total=1&recommendContent=");
		Intent poster = new Intent().putExtra("username", "reviewer").putExtra("actiontype", 0);
		// Each round builds both screens afresh with the same intent, which the feed and the
		// poster page both accept.
		for (int round = 0; round < 5; round++) {
			for (Class<? extends ListActivity> type : Arrays.asList(WyRecommendActivity.class, WyRecommendDetailActivity.class)) {
				ActivityController<? extends ListActivity> screen = Robolectric.buildActivity(type, poster).create().start().postCreate(null).resume();
				screen.pause().resume();
				final ListAdapter rows = screen.get().getListAdapter();
				Start.waitFor(() -> rows.getCount() > 0);
				// After the first rows appear, Start.run(300) comes before the check, so rows
				// added by a later load are counted too.
				Start.run(300);
				Set<Long> ids = new HashSet<Long>();
				for (int i = 0; i < rows.getCount(); i++) {
					// Set.add returns false on an id already seen, so any duplicate row fails,
					// with the screen's simple name as the message.
					assertTrue(type.getSimpleName(), ids.add(((RecommendAsset4Wy) rows.getItem(i)).getId()));
				}
			}
		}
	}

	/** A tap on the footer's spinner while the first load runs opens nothing; a first load that then fails (feed) or finds nothing (a poster with no entries) says so in place of the list. */
	@Test
	public void footerTakesNoTapAndEmptyFeedOrPosterPageSaysWhy() throws Exception {
		Intent nobody = new Intent().putExtra("username", "nobody").putExtra("actiontype", 0);
		for (Class<? extends ListActivity> type : Arrays.asList(WyRecommendActivity.class, WyRecommendDetailActivity.class)) {
			// Only the feed run sees the server down; both runs hold it, so the first load is
			// still pending when the footer is tapped.
			stubserver.StubServer.down = type == WyRecommendActivity.class;
			stubserver.StubServer.held = true;
			try {
				final ListActivity screen = Robolectric.buildActivity(type, nobody).setup().get();
				Start.run(200);
				ListView list = screen.getListView();
				// The last child is the footer; the tap is sent as a raw down and up 50 ms apart,
				// 10 px into it.
				View footer = list.getChildAt(list.getChildCount() - 1);
				long now = SystemClock.uptimeMillis();
				list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, footer.getTop() + 10, 0));
				list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, footer.getTop() + 10, 0));
				Start.run(500);
				assertNull(shadowOf(screen).getNextStartedActivity());
				// Releasing the hold lets the first load end: it fails for the feed and finds
				// nothing for the poster page, and each case needs its own string in the empty
				// view.
				stubserver.StubServer.held = false;
				Start.waitFor(() -> screen.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
				assertEquals(screen.getString(type == WyRecommendActivity.class ? R.string.network_problem : R.string.no_recommend),
						((TextView) screen.findViewById(R.id.empty)).getText().toString());
			} finally {
				// Reset here as well, so a failed assertion cannot leave the shared server held or
				// down for later tests.
				stubserver.StubServer.held = false;
				stubserver.StubServer.down = false;
			}
		}
	}
}
