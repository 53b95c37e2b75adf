/*
 * Drives the viewing-history screen against the StubServer. Two assets are recorded through the
 * UserHistoryService singleton, and the history list is reached through the tab that MyKSActivity
 * selects. The list is checked under a type filter and then unfiltered, tapped to open an asset
 * page, and cleared from the menu. watch and rows share that singleton, so records made early are
 * what later steps list and clear.
 */
package com.allavel.vodapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.allavel.common.VideoAsset;
import com.allavel.user.history.UserHistoryService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyHistoryActivityTest {

	@BeforeClass
	public static void server() throws Exception {
		stubserver.StubServer.start();
	}

	/**
	 * Records one asset as watched with the given index. The asset key is built as the id plus
	 * "_0", so 1001 gives "1001_0", the key later read back from the opened page.
	 */
	static void watch(long id, String type, String name, long idx) throws Exception {
		Thread.sleep(5);
		VideoAsset asset = new VideoAsset();
		asset.setAssetId(id);
		asset.setAssetKey(id + "_0");
		asset.setAssetType(type);
		asset.setAssetName(name);
		UserHistoryService.getInstance().recordHistory(asset, "android", "vod", "2", RuntimeEnvironment.getApplication(), idx, "");
	}

	/**
	 * Hands the condition to Start.waitFor, then reads the count itself, so the caller's
	 * assertEquals compares the real count whatever the wait ended with.
	 */
	static int rows(MyHistoryActivity history, int expected) throws Exception {
		Start.waitFor(() -> history.getListAdapter().getCount() == expected);
		return history.getListAdapter().getCount();
	}

	@Test
	public void watchedAssetIsListedFilteredOpenedAndCleared() throws Exception {
		watch(1001, "10", "江湖旅人", 0);
		watch(1111, "11", "烈火英雄", 3);
		// Index 1 selects the history tab, and assettype "11" filters it to the second record's
		// type, so only one row shows at first.
		MyKSActivity my = Robolectric.buildActivity(MyKSActivity.class,
				new Intent().putExtra("index", 1).putExtra("assettype", "11")).setup().get();
		Intent tab = shadowOf(shadowOf(my.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		MyHistoryActivity history = Robolectric.buildActivity(MyHistoryActivity.class, tab).setup().get();
		assertEquals(1, rows(history, 1));
		// Row text is a bracketed type label, then the name, then the index 3 passed to watch.
		TextView row = (TextView) history.getListAdapter().getView(0, null, history.getListView()).findViewById(R.id.toptext);
		assertEquals("[电视剧]烈火英雄 第3集", row.getText().toString());

		((Spinner) history.findViewById(R.id.assettypeSelect)).setSelection(0);
		// Selection 0 of the type spinner lifts the filter, so both records come back.
		assertEquals(2, rows(history, 2));

		// Position 1 holds the earlier record, 1001, so the later-watched asset is listed first.
		history.getListView().performItemClick(null, 1, 0);
		Intent opened = shadowOf(history).getNextStartedActivity();
		assertEquals(EpisodeAssetActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("1001_0", opened.getStringExtra("assetKey"));

		// Clearing must empty both the list on screen and the stored history read back through
		// UserHistoryService.
		shadowOf(history).clickMenuItem(R.id.menu_clear_history);
		assertEquals(0, rows(history, 0));
		assertEquals(0, UserHistoryService.getInstance().getHistory(history, null).size());
	}
}
