/*
 * Fills the search box's suggestion list with live results. Each query goes to the search service
 * for five rows filtered to type 0, and the returned assets become MatrixCursor rows holding the
 * name, the actor, and the name again as the query to run. When the text is blank or the fetch
 * fails, it falls back to the recent-queries table that SearchActivity writes through
 * SearchRecentSuggestions.
 */
package com.allavel.vodapp;

import android.app.Application;
import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.allavel.common.AssetList;
import com.allavel.common.AssetListSaxHandler;
import com.allavel.common.KSHttpClient;
import com.allavel.common.Log;
import com.allavel.common.SiteConfigs;
import com.allavel.common.SystemConfigs;
import com.allavel.common.VideoAsset;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * SearchSuggestionProvider - 搜索建议提供者
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

	SystemConfigs systemConfigs = null;
	
	private static final String TAG = "SearchSuggestionProvider";

	/**
	 * SearchActivity passes this same MODE to SearchRecentSuggestions; the two-lines flag lets
	 * each saved query keep a second line.
	 */
	public final static int MODE = DATABASE_MODE_QUERIES
			| DATABASE_MODE_2LINES;

	/**
	 * setupSuggestions uses this authority for the recent-query table.
	 */
	public static String AUTHORITY = "com.allavel.vodapp.SearchSuggestionProvider";

	public SearchSuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		Cursor cursor = null;
		Log.v(TAG, "query begin");

		try {
			// Get the search string
			String searchString = selectionArgs[0];

			// Build the cursor headers
			String[] headers = { 
					"_ID",
					SearchManager.SUGGEST_COLUMN_TEXT_1,
					SearchManager.SUGGEST_COLUMN_TEXT_2,
					SearchManager.SUGGEST_COLUMN_FORMAT,
					SearchManager.SUGGEST_COLUMN_QUERY };

			SearchCursor searchCursor = new SearchCursor(headers);

			cursor = searchCursor;

			// Live results replace recent queries entirely; only a null result (blank text or a
			// failed fetch) falls back to super.query. Each row's _ID is its index, format "0"
			// marks plain text, and the query column makes picking a row search for the asset
			// name.
			List assets = query(searchString);
			if (assets != null) {

				for (int i = 0; i < assets.size(); i++) {
					VideoAsset asset = (VideoAsset) assets.get(i);
					String[] row = 
						{ 
							Integer.toString(i),
							asset.getAssetName(),
							asset.getAssetActor(),
							"0",
							asset.getAssetName() 
						};
					searchCursor.addRow(row);
				}
				Log.v(TAG, "query end");
			} else {
				cursor = super.query(uri, projection, selection, selectionArgs,
						sortOrder);
			}
		} catch (Exception e) {
			e.printStackTrace();
			cursor = super.query(uri, projection, selection, selectionArgs,
					sortOrder);
		}

		return cursor;

	}

	/**
	 * Uses the same template as SearchActivity, but with rows=5 and a type filter. E.g. '  Star
	 * Trek ' becomes 'star+trek', then is encoded as 'star%2Btrek'. Returns null for blank input
	 * or a failed parse.
	 */
	public List query(String searchString) {
		AssetList assets = null;
		// Build URL
		if (searchString == null || searchString.trim().length() == 0)
			return null;

		searchString = searchString.trim().toLowerCase();

		// Replace the spaces with + sign
		if (searchString.indexOf(" ") != -1) {
			searchString = searchString.replace(" ", "+");
		}
		String url = InterfaceConstants.SEARCHSERVICEPREFIX;
		// Changes the row count only if the template contains '&rows=20'; fq=type%3A0 is the
		// encoded form of fq=type:0.
		url = url.replace("&rows=20", "&rows=5");//change rows to 5
    	url += "&fq=type%3A0";
		url = url.replace("{query}", URLEncoder.encode(searchString));
		// getContext() only works once the provider is attached, so the lookup happens here rather
		// than in the constructor.
		systemConfigs = SystemConfigs.instance((Application) this.getContext().getApplicationContext());
		
		SiteConfigs siteConfigs = systemConfigs.getSiteConfigs();
		if (siteConfigs != null) {
			url += "&" + siteConfigs.getDownloadSourcesQueryString((Application) this.getContext().getApplicationContext());
		}
		else
			Log.v(TAG, "SiteConfigs is null");

		Log.v(TAG, url);
		assets = parse(url);

		if (assets != null)
			return assets.getList();
		else
			return null;
	}
	
	/**
	 * Unlike SearchActivity.parse, any failure returns null, including a null stream that the
	 * parser rejects; query then falls back to recent searches.
	 */
	private AssetList parse(String assetsListUrl) {
		AssetList result = new AssetList();
		AssetListSaxHandler saxHandler = new AssetListSaxHandler(getContext(),
				result);
		InputStream inputStream;

		try {
			SAXParser saxParser = SAXParserFactory.newInstance()
					.newSAXParser();
			inputStream = KSHttpClient.getStreamFromGet(assetsListUrl);
			saxParser.parse(inputStream, saxHandler);

		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	private class SearchCursor extends MatrixCursor {

		public SearchCursor(String[] columnNames) {
			super(columnNames);
		}
	}

}
