/*
 * Exercises the paged asset list against the stub server. It covers seek-bar jumps, paging up and
 * down with getData, the rating filter, retry after a network failure, episode lists and the
 * loading row. Expected content comes from movieKeys in GuideActivityTest and from
 * SolrSelect.assets, so the checks follow the stub's data rather than fixed lists. Tests set
 * StubServer.down and StubServer.held, and the @After hook clears both, so one test's failure mode
 * never leaks into the next.
 */
package com.allavel.vodapp;

import static com.allavel.vodapp.GuideActivityTest.keys;
import static com.allavel.vodapp.GuideActivityTest.movieKeys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.allavel.common.SimpleVideoAsset;
import com.allavel.common.VerticalSeekBar;

import stubserver.SolrSelect;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AssetListActivityTest {

	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	@After
	public void up() {
		StubServer.down = false;
		StubServer.held = false;
	}

	/**
	 * Opens the latest-movies list for asset type 10 and waits for rows, or for StubServer.down,
	 * so a test that has the server down does not wait for rows that never come.
	 */
	private static AssetListActivity movies() throws Exception {
		Intent intent = new Intent().putExtra("listurl", InterfaceConstants.LATESTMOVIELIST).putExtra("assettype", "10");
		final AssetListActivity list = Robolectric.buildActivity(AssetListActivity.class, intent).setup().get();
		Start.waitFor(() -> list.getListAdapter().getCount() > 0 || StubServer.down);
		return list;
	}

	@Test
	public void pagesDownAndUpAroundThePageTheSeekBarJumpsTo() throws Exception {
		final AssetListActivity list = movies();
		List<String> all = movieKeys();
		VerticalSeekBar bar = (VerticalSeekBar) list.findViewById(R.id.verticalSeekBar);
		// Pages hold 20 rows, so the bar's max is the page count rounded up: 95 movies would give
		// (95 + 19) / 20 = 5.
		assertEquals((all.size() + 19) / 20, bar.getMax());

		// The page is max minus progress, so max - 4 selects page 4, rows 60 to 79; both callbacks
		// are called directly in the order a finished drag would call them.
		list.onSeekBarChange.onProgressChanged(bar, bar.getMax() - 4, true);
		list.onSeekBarChange.onStopTrackingTouch(bar);
		Start.waitFor(() -> keys(list.getListAdapter()).get(0).equals(all.get(60)));
		assertEquals(all.subList(60, 80), keys(list.getListAdapter()));

		// getData(1) appends the next page (rows 80 to 99) and getData(-1) prepends the previous
		// one (rows 40 to 59), so the adapter ends with three pages, 40 to 99, in order.
		list.getData(1);
		Start.waitFor(() -> list.getListAdapter().getCount() == 40);
		list.getData(-1);
		Start.waitFor(() -> list.getListAdapter().getCount() == 60);
		assertEquals(all.subList(40, 100), keys(list.getListAdapter()));
	}

	/**
	 * True only when the list is non-empty and every row has a vote of at least 0.8, so an empty
	 * list in mid-reload never passes as filtered.
	 */
	private static boolean wellVoted(ListAdapter rows) {
		for (int i = 0; i < rows.getCount(); i++) {
			if (((SimpleVideoAsset) rows.getItem(i)).getVote() < 0.8) {
				return false;
			}
		}
		return rows.getCount() > 0;
	}

	@Test
	public void goodRatingFilterReloadsWithTheServersWellVotedMovies() throws Exception {
		final AssetListActivity list = movies();
		((Spinner) list.findViewById(R.id.categorySelect)).setSelection(1);
		Start.waitFor(() -> wellVoted(list.getListAdapter()));
		assertTrue(wellVoted(list.getListAdapter()));
		// The expected total counts the stub's type-10 assets with a vote of at least 0.8, the
		// same threshold as wellVoted, and is compared with the total on the status line.
		long good = SolrSelect.assets().stream().filter(a -> a.optInt("assetType") == 10 && a.optDouble("vote") >= 0.8).count();
		assertEquals("已加载1-20/" + good + "条资源。", ((TextView) list.findViewById(R.id.Status)).getText().toString());
	}

	@Test
	public void retryLoadsTheListOnceTheServerAnswersAgain() throws Exception {
		// Set before the activity is built, so the first load fails; movies() returns as soon as
		// down is seen instead of waiting for rows.
		StubServer.down = true;
		final AssetListActivity list = movies();
		View retry = list.findViewById(R.id.moreData);
		// After the failure, the moreData view becomes visible as the retry control and the
		// network_problem toast is shown.
		Start.waitFor(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals(list.getString(R.string.network_problem), ShadowToast.getTextOfLatestToast());

		StubServer.down = false;
		// down is cleared before the click, so the retry reaches the server; the retry view is
		// hidden again once the first 20 rows arrive.
		retry.performClick();
		Start.waitFor(() -> list.getListAdapter().getCount() == 20);
		assertEquals(View.GONE, retry.getVisibility());
		assertEquals("已加载1-20/" + movieKeys().size() + "条资源。", ((TextView) list.findViewById(R.id.Status)).getText().toString());
	}

	@Test
	public void episodeListOpensOnItsFirstPage() throws Exception {
		// The list URL is narrowed with fq to series 1111, and onlyepisodes marks it as an episode
		// list.
		Intent intent = new Intent().putExtra("listurl", InterfaceConstants.EPISODESLIST + "&fq=id:1111")
				.putExtra("onlyepisodes", true);
		final AssetListActivity list = Robolectric.buildActivity(AssetListActivity.class, intent).setup().get();
		Start.waitFor(() -> list.getListAdapter().getCount() > 0);
		List<String> first = new ArrayList<String>();
		// The first page is episodes 45 down to 26: twenty keys, highest index first.
		for (int idx = 45; idx > 25; idx--) {
			first.add("1111_" + idx);
		}
		assertEquals(first, keys(list.getListAdapter()));

		// With pages 1 and 2 held and the seek bar back on page 1, an episode opened hands on
		// page 2, the last held, from which the episode page steps on.
		list.getData(1);
		Start.waitFor(() -> list.getListAdapter().getCount() == 40);
		VerticalSeekBar bar = (VerticalSeekBar) list.findViewById(R.id.verticalSeekBar);
		list.onSeekBarChange.onProgressChanged(bar, bar.getMax() - 1, true);
		list.onSeekBarChange.onStopTrackingTouch(bar);
		list.getListView().performItemClick(null, 1, 0);
		Intent episode = shadowOf(list).getNextStartedActivity();
		// The episode screen gets every held key, 40 rather than one page's 20, so it can step
		// across both pages.
		assertEquals(40, episode.getStringArrayExtra("assetKeys").length);
		assertEquals(2, episode.getIntExtra("currPage", 0));
	}

	/** The rows on screen that show the list's loading spinner. */
	private static int loadingRows(ListView rows) {
		// Counts only the children laid out on screen whose listLoading view is shown, so hidden
		// spinners and rows without one are not counted.
		int shown = 0;
		for (int i = 0; i < rows.getChildCount(); i++) {
			View loading = rows.getChildAt(i).findViewById(R.id.listLoading);
			shown += loading != null && loading.isShown() ? 1 : 0;
		}
		return shown;
	}

	@Test
	public void whileTheFirstPageLoadsOneRowShowsTheSpinnerAndTakesNoTaps() throws Exception {
		// Set before the build, so the first page stays loading while the rows are counted.
		StubServer.held = true;
		Intent intent = new Intent().putExtra("listurl", InterfaceConstants.LATESTMOVIELIST).putExtra("assettype", "10");
		final AssetListActivity list = Robolectric.buildActivity(AssetListActivity.class, intent).setup().get();
		final ListView rows = list.getListView();
		Start.waitFor(() -> loadingRows(rows) > 0);
		// Exactly one row shows the spinner, not one per slot.
		assertEquals(1, loadingRows(rows));

		// The last child is taken as the loading row; a tap at its vertical centre is sent as a
		// raw down/up pair, so it goes through the list's own touch handling rather than
		// performItemClick.
		View footer = rows.getChildAt(rows.getChildCount() - 1);
		float y = footer.getTop() + footer.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, y, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 2, y, 0));
		// Time is given after the tap, so a click handled late would still have started an
		// activity before the check.
		Start.run(500);
		assertNull(shadowOf(list).getNextStartedActivity());
	}
}
