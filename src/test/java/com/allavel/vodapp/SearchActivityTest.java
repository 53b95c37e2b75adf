/*
 * Exercises the search screen and the suggestion providers against the StubServer. withPerson
 * rebuilds the expected results from SolrSelect's asset data with the filter and order the tests
 * require of the search, and keys reads the asset keys an adapter holds, so each test compares two
 * lists of keys. The tests cover paging past the first twenty rows, a new query arriving while a
 * page is held, a search sent to a screen opened without one, and suggestions from the server or,
 * when it is down, from recent queries.
 */
package com.allavel.vodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.allavel.common.VideoAsset;

import stubserver.SolrSelect;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	/** The searchable assets with that person, in the search's order: type, asset type, sortrate. */
	private static List<String> withPerson(String name) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject a : SolrSelect.assets()) {
			int type = a.getInt("assetType");
			// An asset matches when the name equals personnel1 or one of the slash-separated names
			// in personnel2, so "A/B" matches "B". Assets with platform 1 are dropped, and only
			// type 0 or asset types 10, 12 and 16 are kept.
			if ((a.optString("personnel1").equals(name) || Arrays.asList(a.optString("personnel2").split("/")).contains(name))
					&& a.getInt("platform") != 1 && (a.getInt("type") == 0 || type == 10 || type == 12 || type == 16)) {
				found.add(a);
			}
		}
		// Sorts by type, then asset type, both ascending, then sortrate descending through the
		// negation; List.sort is stable, so full ties keep the source order.
		found.sort(Comparator.comparing((JSONObject a) -> a.optInt("type")).thenComparing(a -> a.optInt("assetType"))
				.thenComparing(a -> -a.optInt("sortrate")));
		List<String> keys = new ArrayList<String>();
		for (JSONObject a : found) {
			keys.add(a.getString("assetKey"));
		}
		return keys;
	}

	private static List<String> keys(ListAdapter adapter) {
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			keys.add(((VideoAsset) adapter.getItem(i)).getAssetKey());
		}
		return keys;
	}

	@Test
	public void searchShowsTheServersMatchesInOrderAndPagesInOnce() throws Exception {
		List<String> expected = withPerson("邓川");
		// More than twenty matches are needed, so the first page cannot hold them all.
		assertTrue(expected.size() > 20);
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "邓川");
		final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
		final ListAdapter rows = activity.getListAdapter();
		Start.waitFor(() -> rows.getCount() > 0);
		// The first page must hold exactly the first twenty expected keys, in order.
		assertEquals(expected.subList(0, 20), keys(rows));

		// The last row shown asks for the next page, however often it is drawn.
		rows.getView(19, null, activity.getListView());
		// If each draw fetched a page, rows would repeat and the full-list comparison below would
		// fail.
		rows.getView(19, null, activity.getListView());
		Start.waitFor(() -> rows.getCount() > 20);
		// Start.run(500) comes before the comparison, so a stray extra page would already be in
		// the list.
		Start.run(500);
		assertEquals(expected, keys(rows));

		Shadows.shadowOf(activity.getListView()).performItemClick(0);
		Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.get(0), opened.getStringExtra("assetKey"));

		// A query with no matches must leave the empty view visible with the nodata string.
		ActivityController<SearchActivity> none = Robolectric.buildActivity(SearchActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "没有这部片")).setup();
		final TextView empty = (TextView) none.get().findViewById(android.R.id.empty);
		Start.waitFor(() -> empty.getText().toString().equals(none.get().getString(R.string.nodata)));
		assertEquals(View.VISIBLE, empty.getVisibility());
	}

	@Test
	public void aNewSearchWhileAPageLoadsShowsTheNewSearchsRows() throws Exception {
		// Holding the server keeps the first search's page pending while the second query arrives
		// through newIntent; the finally block releases it even if newIntent throws.
		StubServer.held = true;
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "邓川")).setup();
		try {
			controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "梁言"));
		} finally {
			StubServer.held = false;
		}
		final ListAdapter rows = controller.get().getListAdapter();
		Start.waitFor(() -> rows.getCount() > 0);
		Start.run(500);
		// The list must equal the second query's keys exactly, so any rows from the first query's
		// late reply fail the test.
		assertEquals(withPerson("梁言"), keys(rows));
	}

	@Test
	public void openedWithoutASearchItWaitsForOneAndThenShowsItsRows() throws Exception {
		final List<Throwable> thrown = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions that escape any thread are collected instead of lost; the previous default
		// handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
		try {
			ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
			// Refresh is pressed while no query has been given, before the search arrives by
			// newIntent.
			controller.get().findViewById(R.id.refreshbutton).performClick();
			controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "梁言"));
			final ListAdapter rows = controller.get().getListAdapter();
			Start.waitFor(() -> rows.getCount() > 0);
			assertEquals(withPerson("梁言"), keys(rows));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// Comparing with an empty list prints any collected exception in the failure message.
		assertEquals(new ArrayList<Throwable>(), thrown);
	}

	/**
	 * Queries a provider's suggestion URI with the typed text as the only selection argument, and
	 * collects the SUGGEST_COLUMN_QUERY value of each row in cursor order.
	 */
	private static List<String> suggestions(String authority, String typed) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://" + authority + "/search_suggest_query"), null, " ?", new String[] { typed }, null);
		List<String> names = new ArrayList<String>();
		while (cursor.moveToNext()) {
			names.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
		}
		return names;
	}

	@Test
	public void suggestionsAreTheServersFirstMatchesOrRecentQueriesWhenItIsDown() throws Exception {
		List<String> names = new ArrayList<String>();
		for (String key : withPerson("邓川")) {
			JSONObject asset = SolrSelect.assets().stream().filter(a -> a.optString("assetKey").equals(key)).findFirst().get();
			// The expected suggestions are the names of the first five type-0 assets in
			// withPerson's order, fewer if there are not five.
			if (asset.getInt("type") == 0 && names.size() < 5) {
				names.add(asset.getString("assetName"));
			}
		}
		// All three provider authorities must return the same names.
		for (String authority : new String[] { SearchSuggestionProvider.AUTHORITY,
				com.allavel.vodapp4pad7in.SearchSuggestionProvider.AUTHORITY,
				com.allavel.vodappv2012.SearchSuggestionProvider.AUTHORITY }) {
			assertEquals(names, suggestions(authority, "邓川"));
		}

		// The saved recent query is the only source once the server is down, so typing just "邓"
		// must return it.
		new SearchRecentSuggestions(RuntimeEnvironment.getApplication(), SearchSuggestionProvider.AUTHORITY,
				SearchSuggestionProvider.MODE).saveRecentQuery("邓川", null);
		StubServer.down = true;
		try {
			assertEquals(Arrays.asList("邓川"), suggestions(SearchSuggestionProvider.AUTHORITY, "邓"));
		} finally {
			StubServer.down = false;
		}
	}
}
