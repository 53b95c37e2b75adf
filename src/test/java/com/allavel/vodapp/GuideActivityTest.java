/*
 * Checks the launcher path. The app's launch intent names GuideActivity, which hides its loading
 * view, shows the main layout and sets up one tab per asset type. The movie tab's content then
 * lists the stub's top 20 movies. movieKeys and keys, also used by AssetListActivityTest, give the
 * expected movie order from the stub's data and the keys an adapter shows.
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
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TabHost;

import com.allavel.common.SimpleVideoAsset;

import stubserver.SolrSelect;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	/** The keys of the server's movies in the list's order: by sortrate, highest first. */
	static List<String> movieKeys() throws Exception {
		List<JSONObject> movies = new ArrayList<JSONObject>();
		for (JSONObject asset : SolrSelect.assets()) {
			// Only type-10 assets whose platform is not 1 count, matching what the movie list
			// shows.
			if ("10".equals(asset.getString("assetType")) && asset.getInt("platform") != 1) {
				movies.add(asset);
			}
		}
		// Negating sortrate makes the ascending comparator put the highest first; a missing
		// sortrate reads as 0, and List.sort is stable, so equal rates keep the stub's order.
		movies.sort(Comparator.comparing((JSONObject asset) -> -asset.optLong("sortrate")));
		List<String> keys = new ArrayList<String>();
		for (JSONObject movie : movies) {
			keys.add(movie.getString("assetKey"));
		}
		return keys;
	}

	/**
	 * Every item must be a SimpleVideoAsset, or the cast throws.
	 */
	static List<String> keys(ListAdapter adapter) {
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			keys.add(((SimpleVideoAsset) adapter.getItem(i)).getAssetKey());
		}
		return keys;
	}

	@Test
	public void launcherClosesItsWelcomePageAndItsMovieTabShowsTheServersFirstMovies() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Start.bindDownloadService();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(GuideActivity.class.getName(), launch.getComponent().getClassName());

		final GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, launch).setup().get();
		// The guide is ready once systemLoading is gone, and at that point the main layout must be
		// visible.
		Start.waitFor(() -> guide.findViewById(R.id.systemLoading).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, guide.findViewById(R.id.mainLayout).getVisibility());

		// Android starts a tab's content; here the test does that host's part.
		TabHost tabs = guide.getTabHost();
		// labels and types are parallel arrays: the tab tagged with each label's string must carry
		// the matching assettype extra.
		int[] labels = { R.string.movie, R.string.tv, R.string.zongyi, R.string.dongman, R.string.jishi };
		String[] types = { "10", "11", "12", "13", "16" };
		for (int i = 0; i < types.length; i++) {
			Intent content = shadowOf(shadowOf(tabs).getSpecByTag(guide.getString(labels[i]))).getContentAsIntent();
			assertEquals(types[i], content.getStringExtra("assettype"));
		}
		// The current tab at start is the movie tab, so its content shows the first 20 movies in
		// sortrate order.
		Intent movies = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
		final AssetListActivity list = Robolectric.buildActivity(AssetListActivity.class, movies).setup().get();
		Start.waitFor(() -> list.getListAdapter().getCount() > 0);
		assertEquals(movieKeys().subList(0, 20), keys(list.getListAdapter()));
	}
}
