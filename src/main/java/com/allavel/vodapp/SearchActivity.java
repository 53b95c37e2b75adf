/*
 * Shows remote search results as a paged list. A search intent is turned into a service URL, a
 * background thread fetches and SAX-parses one page of assets, and a handler on the main thread
 * appends that page to the shared assetList that backs the adapter. The adapter asks for the next
 * page when its last row is drawn, so scrolling drives paging until the server's total count is
 * reached. Refresh clears the list and reloads the same URL, queries are saved as recent
 * suggestions, and tapping a row opens an episode or movie screen chosen by the asset's type
 * fields.
 */
package com.allavel.vodapp;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.common.AssetList;
import com.allavel.common.AssetListSaxHandler;
import com.allavel.common.AsyncImageLoader;
import com.allavel.common.KSHttpClient;
import com.allavel.common.Log;
import com.allavel.common.SiteConfigs;
import com.allavel.common.StringUtil;
import com.allavel.common.SystemConfigs;
import com.allavel.common.VideoAsset;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class SearchActivity extends ListActivity {
	private String TAG = "SearchActivity";
	private ProgressDialog v_ProgressDialog = null;
	private AssetList assetList = null;
	private AsyncImageLoader asyncImageLoader = null;
	/**
	 * Holds this activity so the handler and the inner listeners can reach its strings and use it
	 * as the Toast context.
	 */
	private SearchActivity _context = null;
	private SystemConfigs systemConfigs = null;
	/**
	 * Search URL for the current query, with start=0 in it; getData rewrites that offset for each
	 * page and does nothing while this is null.
	 */
	private String listUrl = null;
	/**
	 * When true, getData drops rows whose getAssetIdX() is 0, the adapter skips the category, vote
	 * and total fields, and the paging bound in getView is one lower.
	 */
	private boolean onlyEpisodes = false;
	private final int MSG_LIST = 0;
	private final int MSG_INIT = 1;
	private View footer = null;
	/**
	 * Set by getData before a fetch and cleared only when the newest load's page arrives in
	 * MSG_LIST, so a dropped stale page leaves it set until the newer page lands.
	 */
	private boolean loading = false;
	// Counts the loads started; only the latest one's page is shown.
	private int loads = 0;

	// our EditView for searching
	EditText searchBox = null;

	/**
	 * Created while the activity is constructed on the main thread, so its messages run on the UI
	 * thread; worker threads post here so that view updates and appends to assetList happen on
	 * that thread.
	 */
	Handler myViewUpdateHandler = new Handler() {
		// Create handleMessage function
		public void handleMessage(Message msg) {
			// Process incoming messages here
			switch (msg.what) {
			case MSG_LIST:
				// The page is appended here, on the main thread, and the next load may start. A
				// page of a search or refresh that a newer one replaced is dropped.
				if (msg.arg1 != loads) {
					break;
				}
				// The adapter was built over assetList.getList(), and notifyDataSetChanged below
				// redraws it with the appended rows.
				assetList.appendList((AssetList) msg.obj);
				loading = false;
				// Only an empty list after the page lands switches the empty view from the
				// fetching text to R.string.nodata; e.g. a search that returns 0 items shows the
				// no-data text.
				if (assetList.getCurrentItemCount() == 0) {
					TextView emptyStatusView = (TextView) findViewById(android.R.id.empty);
					if (emptyStatusView != null) {
						emptyStatusView.setText(_context
								.getString(R.string.nodata));
					}
				}

				// Hides the footer spinner; the next MSG_INIT shows it again.
				footer.findViewById(R.id.listLoading).setVisibility(
						View.GONE);
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();

				break;

			// Sent both by refresh on the main thread and by each worker before it fetches, so the
			// empty view shows the fetching text and the footer spinner appears while a page
			// loads.
			case MSG_INIT:
				TextView emptyStatusView = (TextView) findViewById(android.R.id.empty);
				if (emptyStatusView != null) {
					emptyStatusView.setText(_context
							.getString(R.string.getdata));
				}
				footer.findViewById(R.id.listLoading).setVisibility(
						View.VISIBLE);
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Builds the list, wires the search box and refresh button, creates the empty assetList and
	 * its adapter, then runs handleIntent so the launching search starts loading. assetList and
	 * systemConfigs must exist before handleIntent, which clears the list and starts a worker that
	 * reads both. The progress dialog closes at the end of this method, before the background page
	 * arrives.
	 */
	public void onCreate(Bundle savedInstanceState) {
		// show the progress dialog
		v_ProgressDialog = ProgressDialog.show(this, "Please wait...",
				"Retrieving data ...", true);
		
		super.onCreate(savedInstanceState);
		_context = this;
		asyncImageLoader = AsyncImageLoader.instance();
		setContentView(R.layout.search_activity);
	    
	    footer = View.inflate(this, R.layout.listfooter, null);
	    getListView().setFooterDividersEnabled(false);
	    // Added as a non-selectable footer, so taps on the spinner row don't reach
	    // onListItemClick.
	    getListView().addFooterView(footer, null, false);

		Log.v(TAG, "onCreate");
		// Setup navigation bar
		NavigationBar.setup(this);

		// setup the searchbar
		searchBox = (EditText) findViewById(R.id.searchbox);
		// Tapping the box opens the system search UI prefilled with the box's hint, which holds
		// the last query (see onSearchRequested).
		searchBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});

		// Setup the refresh button
		Button refreshButton = (Button) findViewById(R.id.refreshbutton);

		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reuses the same listener that the refresh menu item calls.
				refreshListener.onClick(getListView());
			}
		});
	
		TextView emptyStatusView = (TextView) findViewById(android.R.id.empty);
		if (emptyStatusView != null) {
			emptyStatusView.setText(getString(R.string.retrieving));
		}

		assetList = new AssetList();
		// Must be set before handleIntent, because the worker started by getData reads the site
		// configs from it.
		systemConfigs = SystemConfigs.instance(this.getApplication());
		
		setListAdapter(new AssetAdaptor(this, R.layout.assetrow, assetList
				.getList()));

		// Update the list view
		// Get the intent, verify the action and get the query
		Intent intent = getIntent();
		handleIntent(intent);

		getListView().setTextFilterEnabled(true);
		
		// close the progress dialog
		v_ProgressDialog.dismiss();
		
		//暂时隐藏本地搜索栏
		findViewById(R.id.searchEditText).setVisibility(View.GONE);
	}

	/**
	 * A new search delivered to the running activity arrives here; setIntent keeps getIntent()
	 * current, and handleIntent clears the list and reloads.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Trims and lower-cases the query, turns spaces into +, URL-encodes it, and puts it in the
	 * {query} slot of the search service template. Encoding runs after the replace, so each +
	 * becomes %2B; e.g. 'Star Wars' becomes 'star+wars' and then 'star%2Bwars'.
	 */
	private String searchString(String query) {

		if (query != null) {
			query = query.trim().toLowerCase();
		}

		// Replace the spaces with + sign
		if (query.indexOf(" ") != -1) {
			query = query.replace(" ", "+");
		}

		query = URLEncoder.encode(query);
		String url = InterfaceConstants.SEARCHSERVICEPREFIX;
		return url.replace("{query}", query);

	}

	/**
	 * listUrl changes only for ACTION_SEARCH. Any other intent reloads with the previous listUrl,
	 * if there is one.
	 */
	private void handleIntent(Intent intent) {
		// With this empty default, a non-search intent saves no suggestion and sets an empty hint.
		String query = "";

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
			listUrl = searchString(query);
		}

		// Invoke SearchRecentSuggestionsProvider to store the history
		if (query != null && !query.trim().equals("")) {
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
					this, getString(R.string.search_suggest_authority),
					SearchSuggestionProvider.MODE);
			suggestions.saveRecentQuery(query, null);
		}

		// Add the query to the local search box, for search history
		if (searchBox != null)
			searchBox.setHint(query);

		// Clearing first lets getData start at once even while an older page is loading, and makes
		// the new load's start offset 0.
		assetList.clear();
		getData();
	}

	/**
	 * Clears the list, shows the fetching state, and reloads the first page of the same listUrl;
	 * because getData takes a new load number, any page still in flight is dropped when it
	 * arrives.
	 */
	View.OnClickListener refreshListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			assetList.clear();
			Message m = Message.obtain(myViewUpdateHandler);
			m.what = MSG_INIT;
			m.sendToTarget();
			getData();
		}
	};

	/**
	 * Deletes every saved recent query for the suggestion authority and confirms with a short
	 * toast.
	 */
	View.OnClickListener clearhistoryListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
					SearchActivity.this,
					getString(R.string.search_suggest_authority),
					SearchSuggestionProvider.MODE);
			suggestions.clearHistory();
			Toast.makeText(
					_context,
					getString(R.string.str_ks_clear_history_success),
					Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * This loads one page on a new thread, then posts it with MSG_LIST, which appends it to
	 * assetList and redraws the list on the main thread. One page loads at a time, but a cleared
	 * list (a new search or a refresh) starts its first page at once. Before any search there is
	 * no listUrl and nothing loads.
	 */
	protected void getData() {
		// Reads as listUrl == null || (loading && count > 0), because && binds tighter than ||.
		// While a page loads, scroll-triggered calls are ignored, but a call after clear() (count
		// 0) goes through.
		if (listUrl == null || loading && assetList.getCurrentItemCount() > 0) {
			return;
		}
		loading = true;
		// E.g. if search A is load 3 and a new search B becomes load 4, A's page still carries
		// arg1 3 when it arrives and is discarded.
		final int load = ++loads;
		new Thread() {
			@Override
			public void run() {
				// Send message about we're starting data get
				Message m = Message.obtain(myViewUpdateHandler);
				m.what = MSG_INIT;
				m.sendToTarget();

				// listUrl is read when the worker runs, not when getData was called.
				String parseUrl = listUrl;

				// Set the URL to get the next page
				if (assetList != null) {
					// Paging works by rewriting the template's start=0 into the current row count;
					// e.g. with 20 rows already shown, the request uses start=20.
					parseUrl = parseUrl.replace("start=0",
							"start=" + assetList.getCurrentItemCount());
				}
				
				SiteConfigs siteConfigs = systemConfigs.getSiteConfigs(); 
				if (siteConfigs != null) {
					// Appends the site's download-source parameters when site configs are
					// available; without them the request carries only the search parameters.
					parseUrl = parseUrl + "&" + siteConfigs.getDownloadSourcesQueryString(SearchActivity.this.getApplication());
				}
				else
					Log.v(TAG, "SiteConfigs is null");
				
				// parse never throws; after a network or XML error this page holds whatever rows
				// were parsed, possibly none.
				AssetList myDataList = parse(parseUrl);

				// Check if we should filter the list to episodes only
				if (onlyEpisodes && myDataList.getCurrentItemCount() > 0) {
					// Walks from the end down to index 1, so a removal doesn't shift the indexes
					// still to be checked.
					for (int i = myDataList.getCurrentItemCount() - 1; i > 0; i--) {
						VideoAsset assetToCheck = myDataList
								.getList().get(i);
						if (assetToCheck.getAssetIdX() == 0)
							myDataList.remove(i);
					}
				}

				// Send message about we're done with the data get
				m = Message.obtain(myViewUpdateHandler);
				m.what = MSG_LIST;
				m.obj = myDataList;
				// Carries this load's number, so the handler can drop the page if a newer search
				// or refresh has started meanwhile.
				m.arg1 = load;
				m.sendToTarget();
			}
		}.start();

	}

	/**
	 * Fetches the URL with KSHttpClient and streams it through AssetListSaxHandler, which fills
	 * results as it parses. Every exception is caught and printed, so the caller gets the rows
	 * added before any failure, possibly none, and never null.
	 */
	public AssetList parse(String assetsListUrl) {
		AssetList results = new AssetList();
		AssetListSaxHandler saxHandler = new AssetListSaxHandler(this, results);
		InputStream inputStream;

		try {
			inputStream = KSHttpClient.getStreamFromGet(assetsListUrl);
			// Turns a null stream into an IOException so it takes the same logged path as other
			// failures.
			if (inputStream == null)
				throw new IOException("inputStream is null:" + assetsListUrl);
			SAXParser saxParser = SAXParserFactory.newInstance()
					.newSAXParser();
			saxParser.parse(inputStream, saxHandler);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return results;
	}

	/**
	 * A type other than "0" opens EpisodeAssetActivity and also passes the key as a one-element
	 * assetKeys array. Type "0" opens EpisodeAssetActivity for asset type "10" and
	 * MovieAssetActivity for any other.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.v(TAG, "Starting AssetActivity at position" + position);
		VideoAsset asset = assetList.get(position);
		Intent intent = new Intent();
		if (!"0".equals(asset.getType())) {
			intent.setClass(this, EpisodeAssetActivity.class);
			intent.putExtra("assetKey", asset.getAssetKey());
			String[] assetKeys = {asset.getAssetKey()};
			intent.putExtra("assetKeys", assetKeys);
		} else {
			if(asset.getAssetType().equals("10")) {
				intent.setClass(this, EpisodeAssetActivity.class);
			} else {
				intent.setClass(this, MovieAssetActivity.class);
			}
		}
		// Both extras are set on every path; on the first path assetKey is written twice with the
		// same value.
		intent.putExtra("assetKey", asset.getAssetKey());
		intent.putExtra("assetType", asset.getAssetType());
		startActivity(intent);
	}

	// Menu handling
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.searchmenu, menu);
		return true;
	}

	/**
	 * Refresh and clear-history reuse the button listeners; other items fall back to the default
	 * handling.
	 */
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			refreshListener.onClick(getListView());
			break;

		case R.id.menu_clear_history:
			clearhistoryListener.onClick(getListView());
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Starts the system search UI prefilled with the searchBox hint, which handleIntent sets to
	 * the last query, so the user edits the previous search.
	 */
	@Override
	public boolean onSearchRequested() {
		String queryPrefill = searchBox.getHint().toString();
		Log.v(TAG, "Search word is " + queryPrefill);
		startSearch(queryPrefill, false, null, false);
		return true;
	}

	@Override
	protected void onResume() {
		NavigationBar.checkUpdate(this);
		super.onResume();
	}

	/**
	 * Renders each VideoAsset row and also triggers paging, because drawing the last row calls
	 * getData for the next page. items is the list handed to the ArrayAdapter superclass,
	 * assetList.getList().
	 */
	private class AssetAdaptor extends ArrayAdapter<VideoAsset> {
		private ArrayList<VideoAsset> items;

		public AssetAdaptor(Context context, int textViewResourceId,
				ArrayList<VideoAsset> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = convertView;

			// Uses the recycled row when one is given, so only new rows are inflated.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.assetrow, null);
			}

			VideoAsset asset = items.get(position);

			if (asset != null) {
				ImageView imageView = (ImageView) v
						.findViewById(R.id.assetImage);
				TextView tt = (TextView) v.findViewById(R.id.toptext);

				if (imageView != null) {
					// The placeholder is set first and the view is tagged with the image URL. The
					// callback finds its view by that tag, so if the row was recycled for another
					// asset meanwhile, the bitmap goes to whichever view still carries that URL,
					// or to none.
					imageView.setImageResource(R.drawable.loading90_50);
					imageView.setTag(asset.getBigImageUrl());
					Bitmap cachedImage = asyncImageLoader.loadBitmap(
							asset.getBigImageUrl(), new AsyncImageLoader.ImageCallback1() {
								public void imageLoaded(Bitmap imageBitmap,
										String imageUrl) {
									ImageView imageViewByTag = (ImageView) getListView()
											.findViewWithTag(imageUrl);
									if (imageViewByTag != null) {
										imageViewByTag
												.setImageBitmap(imageBitmap);
									}
								}
							});
					// A non-null return is shown at once; otherwise the row keeps the placeholder
					// until the callback fires.
					if (cachedImage != null) {
						imageView.setImageBitmap(cachedImage);
					}
				}
				if (tt != null) {
					asset.getAssetName();
				  tt.setText(asset.getDisplayName(SearchActivity.this.getApplication()));
				}

				if (!onlyEpisodes) {
					TextView categoryt = (TextView) v
							.findViewById(R.id.categorytext);
					if (categoryt != null) {
						// Joins origin and category with two spaces when origin is present; e.g.
						// 'US' and 'Drama' give 'US  Drama'. Otherwise the category alone is
						// shown.
						String categoryText = asset.getOrigin();
						if(categoryText !=null && !categoryText.equals("")){
							categoryText = categoryText+"  "+asset.getCategory();
						}else{
							categoryText = asset.getCategory();
						}
						categoryt.setText(categoryText);
					}
					TextView bt = (TextView) v
							.findViewById(R.id.bottomtext);
					if (bt != null) {
						bt.setText("-");
						bt.setTextColor(getResources().getColor(
								R.drawable.white));
						// Votes show as whole percentages: 0.6 and up use the good-vote colour, 0
						// up to 0.6 the bad-vote colour, and a negative vote keeps '-' in white.
						// E.g. 0.756 gives 75% in the good colour, because intValue truncates.
						if (asset.getAssetIdX() == 0) {
							String voteString = "-";
							if (asset.getVote() >= 0.6) {
								voteString = new Double(asset.getVote() * 100).intValue() + "%";
								bt.setTextColor(getResources().getColor(
										R.color.good_vote_color));
							} else if (asset.getVote() >= 0) {
								voteString = new Double(asset.getVote() * 100).intValue() + "%";
								bt.setTextColor(getResources().getColor(
										R.color.bad_vote_color));
							}
							bt.setText(voteString);
						} else {
							bt.setTextColor(getResources().getColor(
									R.drawable.white));
						}
					}
					
					TextView total = (TextView) v
							.findViewById(R.id.assetTotal);

					String totalStr = "";
					// Asset type 10 hides the total. Types 11 and 13, and type 16 with type "0",
					// show a status string with {total} replaced by getTotal(): finished 0 uses
					// no_finished, 2 uses lacked, and any other value uses finished. Type 12 shows
					// getShowTime(), and every other type hides the view.
					if (total != null && !"10".equals(asset.getAssetType())) {
						total.setVisibility(View.VISIBLE);
						if ("11".equals(asset.getAssetType()) 
								|| "13".equals(asset.getAssetType())
								|| ("16".equals(asset.getAssetType()) && "0".equals(asset.getType()))) {
							String msg;
							if(asset.getFinished() == 0){
								msg = SearchActivity.this.getString(R.string.no_finished);
							} else if (asset.getFinished() == 2) {
								msg = SearchActivity.this.getString(R.string.lacked);
							} else {
								msg = SearchActivity.this.getString(R.string.finished);
							}
							totalStr = StringUtil.replace(msg, "{total}", String.valueOf(asset.getTotal()));
						} else if ("12".equals(asset.getAssetType())) {
							SearchActivity.this.getString(R.string.last_term);
							totalStr = String.valueOf(asset.getShowTime());
						} else {
							total.setVisibility(View.GONE);
						}
						total.setText(totalStr);
					} else {
						total.setVisibility(View.GONE);
					}
				}
			}

			// Reaching the last row asks for more while fewer rows are loaded than the server's
			// total; e.g. 20 shown of 57 calls getData, which requests start=20 unless a load is
			// already running.
			if (position == this.getCount() - 1) {
				Log.v(TAG, "Getting more data at position  " + position);
				if (onlyEpisodes
						&& this.getCount() < assetList.getTotalResultCount() - 1)
					getData();
				else if (!onlyEpisodes
						&& this.getCount() < assetList.getTotalResultCount())
					getData();
			}

			return v;
		}

	}

}
