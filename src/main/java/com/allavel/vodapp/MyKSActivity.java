/*
 * Builds two tabs in a TabActivity: the favourites as a ListView held here, and the history as the
 * embedded MyHistoryActivity. The favourites are rebuilt on each onResume from the preferences
 * file named by UserFavoriteService, where each value is the JSON string of one favourite.
 * favorites and the adapter are filled in step, so a row position indexes the matching JSON
 * object. A tapped favourite opens the episode page for asset type 10 and the movie page for any
 * other type.
 */
package com.allavel.vodapp;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.allavel.user.favorite.UserFavoriteService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "my" area: the favourites and the viewing history as tabs. The extra "index" picks the
 * tab shown first, and "assettype" goes on to the history's type filter.
 */
public class MyKSActivity extends TabActivity {
	/**
	 * Parallel to favoriteAdapter: entry i here is the JSON behind row i there.
	 */
	private final List<JSONObject> favorites = new ArrayList<JSONObject>();
	private ArrayAdapter<String> favoriteAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend_tab_activity);
		NavigationBar.setup(this);
		final ListView favoriteList = new ListView(this);
		favoriteAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		favoriteList.setAdapter(favoriteAdapter);
		favoriteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject favorite = favorites.get(position);
				String assetType = favorite.optString("assettype");
				Intent intent = new Intent(MyKSActivity.this,
						"10".equals(assetType) ? EpisodeAssetActivity.class : MovieAssetActivity.class);
				intent.putExtra("assetKey", favorite.optString("resourcescode"));
				intent.putExtra("assetType", assetType);
				startActivity(intent);
			}
		});
		TabHost tabHost = getTabHost();
		String favoriteTab = getString(R.string.myks_tab_favorite);
		tabHost.addTab(tabHost.newTabSpec(favoriteTab).setIndicator(RecommendActivity.tabView(this, favoriteTab))
				.setContent(new TabHost.TabContentFactory() {
					public View createTabContent(String tag) {
						return favoriteList;
					}
				}));
		String history = getString(R.string.myks_tab_history);
		tabHost.addTab(tabHost.newTabSpec(history).setIndicator(RecommendActivity.tabView(this, history))
				.setContent(new Intent(this, MyHistoryActivity.class)
						.putExtra("assettype", getIntent().getStringExtra("assettype"))));
		// Defaults to 0, the favourites tab, when the extra is absent.
		tabHost.setCurrentTab(getIntent().getIntExtra("index", 0));
	}

	@Override
	protected void onResume() {
		NavigationBar.checkUpdate(this);
		super.onResume();
		// the favourites as UserFavoriteService last mirrored them
		favorites.clear();
		favoriteAdapter.clear();
		// getAll gives no defined order, so the list order can differ between visits.
		for (Object json : getSharedPreferences(UserFavoriteService.UserFavoriteSharedPreferencesName, 0).getAll().values()) {
			try {
				JSONObject favorite = new JSONObject(String.valueOf(json));
				// Both adds come after the only calls that can throw. A value that is not valid
				// JSON or has no assetname is therefore skipped in both lists, and they stay
				// aligned.
				favoriteAdapter.add(favorite.getString("assetname"));
				favorites.add(favorite);
			} catch (JSONException e) {
			}
		}
	}
}
