/*
 * Tests the series page of 1111: its episode list in both sort orders, voting, and the last-played
 * jump to an episode on the right server page, including failures of the lookup or the page fetch.
 * played() records history through UserHistoryService before the page opens. open() waits for the
 * first episode and the rating. The last test also covers an empty vote preferences file, a tap on
 * the header, repeated redraws of the last row and a sort while a page loads.
 */
package com.allavel.vodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.allavel.common.SimpleVideoAsset;
import com.allavel.common.VideoAsset;
import com.allavel.user.history.UserHistoryService;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MovieAssetActivityTest {

	@BeforeClass
	public static void server() throws Exception {
		stubserver.StubServer.start();
	}

	static String first(MovieAssetActivity m) {
		// Returns the empty string while the list is empty, so waitFor can poll it without reading
		// item 0 of an empty adapter.
		return m.getListAdapter().getCount() == 0 ? "" : ((SimpleVideoAsset) m.getListAdapter().getItem(0)).getAssetKey();
	}

	/** Records the series' episode as the last one played. */
	static void played(int episode) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		VideoAsset series = new VideoAsset();
		series.setAssetId(1111);
		series.setAssetKey("1111_0");
		series.setAssetType("11");
		// The episode number recorded here is what the page later shows as last played and jumps
		// to.
		UserHistoryService.getInstance().recordHistory(series, "android", "vod", "2", app, episode, "");
	}

	@Test
	public void episodesInBothOrdersAVoteCountedOnceAndTheLastPlayedJump() throws Exception {
		played(5);
		final MovieAssetActivity m = Robolectric.buildActivity(MovieAssetActivity.class,
				new Intent().putExtra("assetKey", "1111_0").putExtra("assetType", "11")).setup().get();
		final TextView rating = (TextView) m.findViewById(R.id.txtratingNum);
		// Waits for both the newest-first list and the rating text before anything is checked.
		Start.waitFor(() -> first(m).equals("1111_45") && rating.getText().length() > 0);
		assertEquals("1111_45", first(m));
		assertEquals("75%/40人投票", rating.getText().toString());

		// A like raises the count from 40 to 41; the dislike after it is refused with a message in
		// the same view, so a second vote is not counted.
		m.findViewById(R.id.btnlike).performClick();
		Start.waitFor(() -> rating.getText().toString().contains("41"));
		assertEquals("75%/41人投票", rating.getText().toString());
		m.findViewById(R.id.btnnolike).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("您已经评价过了", rating.getText().toString());

		// sorttxt toggles the order: ascending puts 1111_1 first, and the second tap below
		// restores newest first before the jump.
		m.findViewById(R.id.sorttxt).performClick();
		Start.waitFor(() -> first(m).equals("1111_1"));
		assertEquals("1111_1", first(m));

		TextView last = (TextView) m.findViewById(R.id.histroy);
		assertEquals("上次播放到第5集", last.getText().toString());
		m.findViewById(R.id.sorttxt).performClick();
		Start.waitFor(() -> first(m).equals("1111_45"));
		last.performClick();
		// Newest first, the pages of 20 hold 45..26, 25..6 and 5..1, so episode 5 lands on page 3.
		Intent jump = EpisodeAssetActivityTest.next(m);
		assertEquals("1111_5", jump.getStringExtra("assetKey"));
		assertEquals(3, jump.getIntExtra("currPage", 0));
	}

	/**
	 * Opens the series page and returns only once the list starts at 1111_45 and the rating is
	 * filled in.
	 */
	static MovieAssetActivity open() throws Exception {
		final MovieAssetActivity m = Robolectric.buildActivity(MovieAssetActivity.class,
				new Intent().putExtra("assetKey", "1111_0").putExtra("assetType", "11")).setup().get();
		final TextView rating = (TextView) m.findViewById(R.id.txtratingNum);
		Start.waitFor(() -> first(m).equals("1111_45") && rating.getText().length() > 0);
		assertEquals("1111_45", first(m));
		assertFalse(rating.getText().length() == 0);
		return m;
	}

	@Test
	public void aLastPlayedJumpWhoseLookupOrPageFailsClosesItsDialogAndAnAscendingOneOpensItsPage() throws Exception {
		played(5);
		MovieAssetActivity m = open();
		TextView last = (TextView) m.findViewById(R.id.histroy);

		// The lookup of episode 5, which is not on the first page, fails.
		StubServer.down = true;
		try {
			// With the lookup failing, the page shows get_video_fail and must close the dialog it
			// opened; down is cleared in finally even if the wait times out.
			last.performClick();
			Start.waitFor(() -> m.getString(R.string.get_video_fail).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			StubServer.down = false;
		}
		assertEquals(m.getString(R.string.get_video_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The lookup answers, then the fetch of its page fails.
		Start.run(300);
		ShadowToast.reset();
		// held keeps the lookup's reply back while the click is made and the main looper is
		// drained.
		StubServer.held = true;
		try {
			last.performClick();
			ShadowLooper.idleMainLooper();
		} finally {
			StubServer.held = false;
		}
		// The main thread waits until the lookup's answer is queued for it, then the server fails.
		Start.waitForQueued();
		// down is set only after the lookup's answer is queued, so the lookup succeeds and the
		// page fetch after it fails.
		StubServer.down = true;
		try {
			Start.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			StubServer.down = false;
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// This failure closes the dialog with no toast and starts nothing.
		assertEquals(0, ShadowToast.shownToastCount());
		assertNull(shadowOf(m).getNextStartedActivity());

		// In ascending order, episode 30 is on the second page, past the first.
		played(30);
		final MovieAssetActivity a = open();
		a.findViewById(R.id.sorttxt).performClick();
		Start.waitFor(() -> first(a).equals("1111_1"));
		a.findViewById(R.id.histroy).performClick();
		Intent jump = EpisodeAssetActivityTest.next(a);
		assertEquals("1111_30", jump.getStringExtra("assetKey"));
		assertEquals(2, jump.getIntExtra("currPage", 0));
	}

	@Test
	public void anEmptyOldVoteFileAHeaderTapAndALastRowRedrawnOrASortWhileAPageLoadsBreakNothing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// An old vote preferences file with no entries, where the page looks for it.
		File dir = new File("/data/data/" + app.getPackageName() + "/shared_prefs");
		// The topmost folder that this test makes, and removes after.
		File top = dir;
		// Walks up while the parent does not exist, so top ends as the highest folder that mkdirs
		// will create.
		while (top.getParentFile() != null && !top.getParentFile().exists()) {
			top = top.getParentFile();
		}
		// made is true only if this test created the folder, so cleanup never deletes a folder
		// that was already there.
		boolean made = !dir.exists() && dir.mkdirs();
		File old = new File(dir, app.getString(R.string.prefs_name) + ".xml");
		// wrote records whether the file is this test's own; an existing file is left untouched.
		boolean wrote = !old.exists();
		try {
			if (wrote) {
				FileWriter w = new FileWriter(old);
				// An empty map element is a valid preferences file with no entries.
				w.write("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map />\n");
				w.close();
			}
			final MovieAssetActivity m = open();

			// A tap on the header area, which takes list position 0.
			m.getListView().performItemClick(null, 0, 0);
			// Position 0 is the header, so the click must start no activity.
			assertNull(shadowOf(m).getNextStartedActivity());

			// Relayout draws the last row again while its next page loads.
			final ListAdapter rows = m.getListAdapter();
			// shown is the count before loading; the wait ends at the first growth, and the check
			// then proves that exactly one page of 20 was added.
			int shown = rows.getCount();
			StubServer.held = true;
			try {
				// Three redraws of the last row while the reply is held; the count then rises by
				// exactly 20, so the repeats do not load the page again.
				for (int i = 0; i < 3; i++) {
					rows.getView(rows.getCount() - 1, null, m.getListView());
				}
			} finally {
				StubServer.held = false;
			}
			Start.waitFor(() -> rows.getCount() > shown);
			// Extra time lets any duplicate load finish before the count is checked.
			Start.run(500);
			assertEquals(shown + 20, rows.getCount());

			// A sort while the next page loads shows the new order's rows only.
			StubServer.held = true;
			try {
				// The redraw starts a next-page load in the old order, and the sort is tapped
				// before that reply arrives.
				rows.getView(rows.getCount() - 1, null, m.getListView());
				m.findViewById(R.id.sorttxt).performClick();
			} finally {
				StubServer.held = false;
			}
			Start.waitFor(() -> rows.getCount() >= 20);
			Start.run(500);
			// Only the first ascending page remains, 20 rows from 1111_1, so the late page of the
			// old order was not appended.
			assertEquals("1111_1", first(m));
			assertEquals(20, rows.getCount());
		} finally {
			if (wrote) {
				old.delete();
			}
			if (made) {
				// Deletes from dir upward through top, stopping at top's parent; File.delete
				// removes only empty folders, so anything else left there stays.
				for (File f = dir; f != null && !f.equals(top.getParentFile()); f = f.getParentFile()) {
					f.delete();
				}
			}
		}
	}
}
