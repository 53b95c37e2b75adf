/*
 * Shows a paged list of the assets a user has recommended or voted on, for the username given in
 * the launching intent. loadWyRecommend builds an Asynchronous job: a background step fetches a
 * page from RecommendService, a callback parses the JSON and appends rows, and an exception
 * handler shows an error. A load can start from onResume while the list is empty, from the more
 * button, or from the adapter when the last row is drawn and fewer items are held than the server
 * total. The isLoading flag and totalcount are shared by all three paths. After each load the
 * total is passed back to the hosting tab through a serializable callback carried in the intent.
 */
package com.allavel.vodapp;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.common.AsyncImageLoader;
import com.allavel.common.Log;
import com.allavel.common.RecommendAsset4Wy;
import com.allavel.common.StringUtil;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.recommend.RecommendService;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WyRecommendDetailActivity extends ListActivity{
	
	private Activity context;
	private final String TAG = "WyRecommendDetailActivity";
	private AsyncImageLoader asyncImageLoader = null;
	/**
	 * Footer row whose listLoading spinner marks loads after the first one; the first load uses
	 * the full-screen loading view instead.
	 */
	private View footer;
	/**
	 * Total count reported by the server. getView compares the adapter size against it to decide
	 * whether another page exists, and the tab callback receives it after every load, including
	 * failed ones, when it keeps the last value (0 before any success).
	 */
	private long totalcount = 0;
	/**
	 * Guards against overlapping loads. It is set on the UI thread just before the background process
	 * starts and cleared at the end of both the callback and the exception handler.
	 */
	private boolean isLoading = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wy_recommend_detail);
		context = this;
		asyncImageLoader = AsyncImageLoader.instance();

		// The button is hidden when a load starts and shown again only after a failure, so it
		// serves as a retry.
		Button moreDataButton = (Button) findViewById(R.id.moreData);
		moreDataButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!isLoading)
					loadWyRecommend();
			}
		});

		footer = View.inflate(context, R.layout.listfooter, null);
		getListView().setFooterDividersEnabled(false);
		// The footer is added as not selectable, but ListView.getCount still counts it, so a count
		// of 1 is used throughout to mean no items are loaded.
		getListView().addFooterView(footer, null, false);
		// The adapter starts with an empty list; the callback appends each fetched page to it.
		setListAdapter(new RecommendAdapter(context, R.layout.assetrow, new ArrayList<RecommendAsset4Wy>()));
	}

	@Override
	protected void onResume() {
		// the footer alone counts as one row, so 1 means nothing has been loaded yet
		if (getListView().getCount() == 1) {
			if (!isLoading)
				loadWyRecommend();
		}
		super.onResume();
	}

	private void loadWyRecommend() {
		final TextView empty = (TextView) findViewById(R.id.empty);
		findViewById(R.id.moreData).setVisibility(View.GONE);
		// Only the first page shows the full-screen loading view; later pages show the footer
		// spinner.
		if (getListView().getCount() == 1) {
			findViewById(R.id.loading).setVisibility(View.VISIBLE);
		} else {
			footer.findViewById(R.id.listLoading).setVisibility(View.VISIBLE);
		}

		if (empty != null)
			empty.setVisibility(View.GONE);

		Asynchronous asynchronous = new Asynchronous(context);

		asynchronous.asyncProcess(new AsyncProcess() {
			public int process(Context context, Map<String, Object> inputparameter) throws Exception {
				// Paging parameters: an empty list sends start 0 and lastId 0; otherwise lastId is
				// the first item's id and start is the number already held, e.g. 20 items loaded
				// gives start 20.
				long lastId = 0;
				int start = 0;
				if(getListAdapter().getCount()>0){				
					lastId = (((RecommendAsset4Wy)getListAdapter().getItem(0))).getId();
					start = getListAdapter().getCount();
				}

				String username = getIntent().getStringExtra("username");
				// With no username no result is set, so the callback reads an empty string and
				// reports a network problem.
				if(username != null && !"".equals(username)) {
					String wyRecommendStr = RecommendService.getInstance().getWy_Recommend(
							start,
							lastId,
							username,
							getIntent().getIntExtra("actiontype",-1));
					setCallbackParameter("result", wyRecommendStr);
				}

				return 0;
			}
		});

		asynchronous.asyncCallback(new AsyncCallback() {
			public void callback(Context context,Map<String, Object> outputparameter, Message message) {

				footer.findViewById(R.id.listLoading).setVisibility(View.GONE);
				
				try {
					// A missing result becomes an empty string, so the test below only has to
					// reject empty.
					String result = (outputparameter.get("result")==null?"":outputparameter.get("result").toString());
					if (result != null
							&& !"".equals(result)) {
						JSONObject jsonObj = new JSONObject(result);
						int ret = jsonObj.getInt("ret");
						// ret 1 carries a URL-encoded message for the user and no data; any other
						// value is read as a data page.
						if (ret == 1) {
							String msg = StringUtil.urlDecode(jsonObj.getString("msg"));
							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
							if (empty != null) {
								empty.setVisibility(View.VISIBLE);
								empty.setText(getString(R.string.no_recommend));
							}							
						} else {
							RecommendAdapter myAdapter = (RecommendAdapter) getListAdapter();
							JSONObject dataJson = jsonObj.getJSONObject("data");
							totalcount = dataJson.getLong("totalcount");
							JSONArray array = dataJson.getJSONArray("info");

							if (array.length() != 0) {
								for (int i = 0; i < array.length(); i++) {
									JSONObject obj = array.getJSONObject(i);
									RecommendAsset4Wy recommendAsset = RecommendAsset4Wy.getRecommendAssetByJsonObj(obj);
									// Entries the factory turns into null are skipped, so a page
									// can add fewer rows than the array holds.
									if (recommendAsset != null) {
										myAdapter.add(recommendAsset);
									}
								}

								findViewById(R.id.loading).setVisibility(View.GONE);
								((BaseAdapter) getListAdapter()).notifyDataSetChanged();

							} else {
								// An empty page with nothing loaded shows the no-recommend text;
								// an empty later page only shows a toast, and the more button
								// stays hidden.
								if (empty != null && getListView().getCount() == 1){
									empty.setVisibility(View.VISIBLE);
									empty.setText(getString(R.string.no_recommend));
								}else {
									Toast.makeText(context,getString(R.string.network_problem),Toast.LENGTH_SHORT).show();
								}
							}							
						}
					} else {

						if (empty != null && getListView().getCount() == 1){
							empty.setVisibility(View.VISIBLE);
							empty.setText(getString(R.string.network_problem));
						}
						Toast.makeText(context,getString(R.string.network_problem),Toast.LENGTH_SHORT).show();
						// Shown again so the user can retry.
						findViewById(R.id.moreData).setVisibility(View.VISIBLE);
					}

				} catch (Exception e) {
					// A parse failure counts as a network problem and shows the more button for a
					// retry. The steps below still run, so the loading view is hidden and isLoading
					// is cleared.
					Log.v(TAG, e.getMessage());
					Toast.makeText(context,getString(R.string.network_problem),Toast.LENGTH_SHORT).show();
					findViewById(R.id.moreData).setVisibility(View.VISIBLE);
				}
				
				findViewById(R.id.loading).setVisibility(View.GONE);
				// The callback bundle is optional; when present its updateview entry is the tab's
				// tabCallBack, called on success and on parse failure alike.
				Bundle mBundle = getIntent().getBundleExtra("callback");
				if(mBundle != null){
					WyRecommendDetailTab.tabCallBack tabback = (WyRecommendDetailTab.tabCallBack) mBundle.getSerializable("updateview");
					tabback.callBack(totalcount);
				}
				isLoading = false;
			}
		});

		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			public void handle(Context context, Exception e, Message message) {
				// Runs when the background step throws; it resets the same state as the callback,
				// and shows the error text only if the list is empty, otherwise a toast.
				isLoading = false;
				footer.findViewById(R.id.listLoading).setVisibility(View.GONE);
				Bundle mBundle = getIntent().getBundleExtra("callback");
				if(mBundle != null){
					WyRecommendDetailTab.tabCallBack tabback = (WyRecommendDetailTab.tabCallBack) mBundle.getSerializable("updateview");
					tabback.callBack(totalcount);
				}
				if (empty != null && getListView().getCount() == 1){
					empty.setVisibility(View.VISIBLE);
					empty.setText(getString(R.string.network_problem));
				}
				else {
					Toast.makeText(context,getString(R.string.network_problem),Toast.LENGTH_SHORT).show();
				}
				findViewById(R.id.moreData).setVisibility(View.VISIBLE);
				findViewById(R.id.loading).setVisibility(View.GONE);
			}
		});

		// Set before start so clicks or getView calls during the load are ignored until the
		// callback or handler clears it.
		isLoading = true;
		asynchronous.start();
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position maps directly to an adapter index because the only extra row is the footer,
		// which comes after the items.
		RecommendAsset4Wy recommendAsset = ((RecommendAdapter)getListAdapter()).getItem(position);
		Intent intent = new Intent();
		// Asset type "10" opens EpisodeAssetActivity; every other type opens MovieAssetActivity.
		if (recommendAsset.getAssetType().equals("10")) {
			intent.setClass(WyRecommendDetailActivity.this,EpisodeAssetActivity.class);
		} else {
			intent.setClass(WyRecommendDetailActivity.this, MovieAssetActivity.class);
		}
		intent.putExtra("assetKey", recommendAsset.getAssetKey());
		intent.putExtra("assetType", recommendAsset.getAssetType());
		startActivity(intent);
	}
	
	private class RecommendAdapter extends ArrayAdapter<RecommendAsset4Wy> {

		/**
		 * The same list ArrayAdapter uses internally, so items.get sees rows appended with add.
		 */
		private ArrayList<RecommendAsset4Wy> items;

		public RecommendAdapter(Context context, int textViewResourceId,
				ArrayList<RecommendAsset4Wy> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled rows are reused; the image is reset to the placeholder below so a stale
			// picture is not shown while loading.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.assetrow, null);
			}
			final RecommendAsset4Wy asset = items.get(position);
			if (asset != null) {
				ImageView imageView = (ImageView) v.findViewById(R.id.assetImage);
				if (imageView != null) {
					imageView.setImageResource(R.drawable.loading90_50);
					// The URL tag lets the async callback find the view still showing this URL; if
					// the row was recycled for another asset, findViewWithTag returns null and the
					// bitmap is dropped.
					imageView.setTag(asset.getBigImageUrl());

					Bitmap cachedImage = asyncImageLoader.loadBitmap(asset.getBigImageUrl(),	new AsyncImageLoader.ImageCallback1() {
						
								public void imageLoaded(Bitmap imageBitmap,
										String imageUrl) {
									ImageView imageViewByTag = (ImageView) getListView().findViewWithTag(imageUrl);
									if (imageViewByTag != null) {
										imageViewByTag.setImageBitmap(imageBitmap);
									}
								}
							});
					
					// A cached bitmap is shown at once; otherwise the placeholder stays until
					// imageLoaded runs.
					if(cachedImage != null)
						imageView.setImageBitmap(cachedImage);					
				}
				
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				if (tt != null) {
					String assetName = asset.getAssetName();
					tt.setText(assetName);
				}

				TextView categoryt = (TextView) v.findViewById(R.id.categorytext);
				if (categoryt != null) {
					String categoryText = asset.getOrigin();
					// Origin followed by two spaces and the category, or the category alone when
					// origin is null or empty.
					if (categoryText != null && !categoryText.equals(""))
						categoryText += "  " + asset.getCategory();
					else
						categoryText = asset.getCategory();
					categoryt.setText(categoryText);
				}
				
				TextView votel = (TextView)v.findViewById(R.id.votelabel);
				if (votel!=null) {
					votel.setVisibility(View.GONE);
				}

				TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				if (null != bt) {				
					String voteString = "";
					// Vote types 1, 2 and 0 each set a label and colour; any other value leaves
					// the text empty and keeps whatever colour the recycled view had.
					if (asset.getVoteType() == 1){
						voteString = "好评!";
						bt.setTextColor(getResources().getColor(R.drawable.dark_red));
					}
					else if (asset.getVoteType() == 2){
						voteString = "差评！";
						bt.setTextColor(getResources().getColor(R.drawable.dark_green));
					}
					else if (asset.getVoteType() == 0){
						voteString = "推荐！";
						bt.setTextColor(getResources().getColor(R.drawable.white));
					}
					bt.setText(voteString);
				}
				
				// The play icon opens the same screen a row click would.
				ImageView playepisode = (ImageView) v.findViewById(R.id.playepisode);
				if (playepisode!=null) {
					playepisode.setVisibility(View.VISIBLE);
					playepisode.setOnClickListener(new View.OnClickListener() {					
						public void onClick(View v) {
							Intent intent = new Intent();
							if (asset.getAssetType().equals("10")) {
								intent.setClass(context,EpisodeAssetActivity.class);
							} else {
								intent.setClass(context, MovieAssetActivity.class);
							}
							intent.putExtra("assetKey", asset.getAssetKey());
							intent.putExtra("assetType", asset.getAssetType());
							startActivity(intent);
							
						}
					});
				}
			}
			// reaching the last row loads the next page while more items remain
			if (position == getCount() - 1
					&& getCount() < totalcount && !isLoading) {
				loadWyRecommend();
			}

			return v;
		}
	}
}
