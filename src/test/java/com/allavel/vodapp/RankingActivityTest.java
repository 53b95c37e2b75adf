/*
 * Checks the ranking screen: how its seven tabs fit a narrow window, and that the first tab lists
 * the matching movies from SolrSelect's asset data ordered by vote, opening an episode page on
 * tap. The expected order is rebuilt in the test from SolrSelect.assets(), and the rows are then
 * compared position by position.
 */
package com.allavel.vodapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;

import com.allavel.common.VideoAsset;

import stubserver.SolrSelect;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RankingActivityTest {

	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	@Test
	public void firstTabRanksTheChineseMoviesByVoteAndOpensOne() throws Exception {
		// Only create() runs at first, so Start.showTabs can act on the tab host before start,
		// postCreate, resume and visible run.
		ActivityController<RankingActivity> controller = Robolectric.buildActivity(RankingActivity.class).create();
		RankingActivity ranking = controller.get();
		Start.showTabs(ranking.getTabHost());
		controller.start().postCreate(null).resume().visible();
		// Seven tabs of 142 px don't fit a 320 px window: a fifth of it each, and the strip scrolls right.
		assertEquals(7, ranking.getTabHost().getTabWidget().getChildCount());
		assertEquals(64, ranking.getTabHost().getTabWidget().getChildAt(0).getLayoutParams().width);
		// At the leftmost scroll position only the right-hand arrow shows.
		assertEquals(View.GONE, ranking.findViewById(R.id.tableft).getVisibility());
		assertEquals(View.VISIBLE, ranking.findViewById(R.id.tabright).getVisibility());

		List<JSONObject> movies = new ArrayList<JSONObject>();
		for (JSONObject a : SolrSelect.assets()) {
			// Keeps only the assets that match the first tab's two filters, assetType 10 and
			// origintype 1.
			if (a.getInt("assetType") == 10 && a.getInt("origintype") == 1) {
				movies.add(a);
			}
		}
		// Negating vote sorts highest first; a missing vote gives NaN from optDouble, which Double
		// ordering puts after every number, and the stable sort keeps equal votes in source order.
		movies.sort(Comparator.comparing((JSONObject a) -> -a.optDouble("vote")));

		Intent first = shadowOf(shadowOf(ranking.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		final RankingListActivity list = Robolectric.buildActivity(RankingListActivity.class, first).setup().get();
		Start.waitFor(() -> list.getListAdapter() != null);
		ListAdapter rows = list.getListAdapter();
		assertEquals(movies.size(), rows.getCount());
		for (int i = 0; i < rows.getCount(); i++) {
			// Rows must match by position, so equal votes must come out in the same order as the
			// stable sort leaves them.
			assertEquals(movies.get(i).getString("assetKey"), ((VideoAsset) rows.getItem(i)).getAssetKey());
		}
		// Tapping the top row must open the episode page with the highest-voted movie's key.
		shadowOf(list.getListView()).performItemClick(0);
		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals(EpisodeAssetActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(movies.get(0).getString("assetKey"), opened.getStringExtra("assetKey"));
	}
}
