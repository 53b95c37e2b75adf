/*
 * Shows a paged list of recommendations, each row with a user photo, a colored asset name, a vote
 * phrase, a time and an asset image. Each page comes from RecommendService through an Asynchronous
 * task built in loadWyRecommend, whose callback parses the JSON reply, appends items to
 * RecommendAdapter and stores the server's totalcount. A load starts from onResume when the list
 * is empty, from the more button after a failure, or from getView when the last row is drawn and
 * fewer rows than totalcount are held. All three check the shared isLoading flag first, so they
 * never start a second request while one is in flight.
 */
package com.allavel.vodapp;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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
import com.allavel.common.DateUtil;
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

public class WyRecommendActivity extends ListActivity{
	
	/**
	 * Holds this activity, used as the context for inflating the footer, creating the adapter and
	 * running the task.
	 */
	private Activity context;
	
	private final String TAG = "WyRecommendActivity";//调试用
	
	/**
	 * Shared loader instance; getView treats a non-null return from loadBitmap as an immediate
	 * cache hit and relies on the callback for a later delivery.
	 */
	private AsyncImageLoader asyncImageLoader = null; 	
    /**
     * Server-reported item total, replaced on every successful page; it is zero until the first
     * reply, so getView starts no automatic load before then.
     */
    private long totalcount = 0;
    
    /**
     * Because the footer is a ListView item, getListView().getCount() is 1, not 0, when the
     * adapter holds nothing; every "getCount() == 1" test here means "no rows yet".
     */
    private View footer;
	private boolean isLoading = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pre_recommend_listactivity);
		context=this;
		
		asyncImageLoader = AsyncImageLoader.instance();
		
		Button moreDataButton = (Button)findViewById(R.id.moreData);
		moreDataButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				if(!isLoading)
					loadWyRecommend();
			}
		});
		findViewById(R.id.needLogin).setVisibility(View.GONE);

		footer = View.inflate(context, R.layout.listfooter, null);
		getListView().setFooterDividersEnabled(false);
		// The footer is added as non-selectable, so clicks never reach onListItemClick with its
		// position and click positions stay equal to adapter indices.
		getListView().addFooterView(footer, null, false);
		setListAdapter(new RecommendAdapter(context, R.layout.wyrecommendrow, new ArrayList<RecommendAsset4Wy>()));
	}
	
	@Override
	protected void onResume() {
		// Only reloads when just the footer is present, e.g. on first show; returning with 10 rows
		// gives a count of 11 and no reload.
		if(getListView().getCount() == 1 && !isLoading){
			loadWyRecommend();
		}
		super.onResume();
	}
	
	/**
	 * Hides the more button, shows the full-screen loading view when there are no rows or the
	 * footer spinner otherwise, hides the empty text, then wires the three handlers and starts the
	 * task.
	 */
	private void loadWyRecommend(){
		
		final TextView empty = (TextView) this.findViewById(R.id.empty);
		findViewById(R.id.moreData).setVisibility(View.GONE);
		if (getListView().getCount() == 1) {
			this.findViewById(R.id.loading).setVisibility(View.VISIBLE);
		} else {
			footer.findViewById(R.id.listLoading)
					.setVisibility(View.VISIBLE);
		}
		if(empty != null)
			empty.setVisibility(View.GONE);	
		
		Asynchronous asynchronous = new Asynchronous(context);
        asynchronous.asyncProcess(new AsyncProcess(){

			public int process(Context context, Map<String, Object> inputparameter)
					throws Exception {				
				// Paging arguments: both are 0 on the first load; with 10 rows held, fetchRows is
				// 10 and rid is the id of the row at index 0.
				long rid=0;
				int fetchRows=0;
				
				if(WyRecommendActivity.this.getListAdapter().getCount()>0)
				{
					rid=((RecommendAsset4Wy)WyRecommendActivity.this.getListAdapter().getItem(0)).getId();
					fetchRows=WyRecommendActivity.this.getListAdapter().getCount();
				}
				String wyRecommendStr=RecommendService.getInstance().getWy_Recommend(fetchRows,rid);

				// The callback reads the reply back under this same "result" key.
				this.setCallbackParameter("result", wyRecommendStr);
				return 0;
			}      	
        });
        
        asynchronous.asyncCallback(new AsyncCallback(){

			public void callback(Context context,
					Map<String, Object> outputparameter, Message m) {

				// The footer spinner is hidden at the start of every outcome; the full-screen
				// loading view is hidden after the try block.
				footer.findViewById(R.id.listLoading)
						.setVisibility(View.GONE);
				try {
					// A missing result becomes "", so both a null and an empty reply take the
					// network-problem branch and bring the more button back.
					String result = outputparameter.get("result") == null ? ""
							: outputparameter.get("result").toString();
					if (result == null || "".equals(result)) {
						if (empty != null
								&& WyRecommendActivity.this.getListView()
										.getCount() == 1) {
							empty.setVisibility(View.VISIBLE);
							empty.setText(WyRecommendActivity.this
									.getString(R.string.network_problem));
						}
						Toast.makeText(
								context,
								WyRecommendActivity.this
										.getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
						findViewById(R.id.moreData).setVisibility(View.VISIBLE);
					} else {
						JSONObject jsonObj = new JSONObject(result);
						// With ret equal to 1 the server's URL-decoded message is shown as a toast
						// and the empty view shows no_recommend, even when rows are already
						// listed.
						if (jsonObj.getInt("ret") == 1) {
							String msg = jsonObj.getString("msg");
							msg = StringUtil.urlDecode(msg);
							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
							if (empty != null) {
								empty.setVisibility(View.VISIBLE);
								empty.setText(WyRecommendActivity.this
										.getString(R.string.no_recommend));
							}
						} else {
							RecommendAdapter myAdapter = (RecommendAdapter) getListAdapter();

							JSONObject dataJson = jsonObj.getJSONObject("data");
							// Updated on each page, so getView's "more to fetch" threshold follows
							// the latest server count.
							totalcount = dataJson.getLong("totalcount");
							JSONArray array = dataJson.getJSONArray("info");
							// An empty page shows no_recommend when no rows exist yet; when rows
							// are already present it only shows a toast.
							if (array.length() == 0) {
								if (empty != null
										&& WyRecommendActivity.this.getListView()
												.getCount() == 1) {
									empty.setVisibility(View.VISIBLE);
									empty.setText(WyRecommendActivity.this
											.getString(R.string.no_recommend));
								} else {
									Toast.makeText(
											context,
											WyRecommendActivity.this
													.getString(R.string.network_problem),
											Toast.LENGTH_SHORT).show();
								}
							} else {
								RecommendAsset4Wy recommendAsset;
								for (int i = 0; i < array.length(); i++) {
									JSONObject obj = array.getJSONObject(i);
									recommendAsset = RecommendAsset4Wy
											.getRecommendAssetByJsonObj(obj);
									// Entries for which getRecommendAssetByJsonObj returns null
									// are skipped, so a page may add fewer rows than the array
									// holds.
									if (recommendAsset != null) {
										myAdapter.add(recommendAsset);
									}
								}
								findViewById(R.id.loading).setVisibility(View.GONE);
								((BaseAdapter) getListAdapter()).notifyDataSetChanged();
							}
						}
					}
				} catch (Exception e) {
					// JSON errors from a malformed reply or a missing key land here, as do any
					// other exceptions thrown while handling the reply.
					Log.v(TAG, e.getMessage());
					// A reply that does not parse is a network problem; the more button retries.
					Toast.makeText(context, WyRecommendActivity.this.getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
					findViewById(R.id.moreData).setVisibility(View.VISIBLE);
				}
				// Runs after every branch, so the first-load indicator never stays on screen once
				// a reply has been handled.
				findViewById(R.id.loading).setVisibility(View.GONE);
				isLoading = false;
			}  	
        });
        
        // Failure path of the task: it clears the flag, hides both indicators, shows
        // network_problem in the empty view when there are no rows or as a toast otherwise, and
        // shows the more button again.
        asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){
			public void handle(Context context, Exception e, Message m) {
				isLoading = false;
				footer.findViewById(R.id.listLoading).setVisibility(View.GONE);
				if(empty != null
						&& WyRecommendActivity.this.getListView()
								.getCount() == 1){
					empty.setVisibility(View.VISIBLE);
				    empty.setText(WyRecommendActivity.this
					.getString(R.string.network_problem));
				}else{
					Toast.makeText(context, WyRecommendActivity.this
						.getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
				}
				findViewById(R.id.moreData).setVisibility(View.VISIBLE);
				findViewById(R.id.loading)
					.setVisibility(View.GONE);
			}
        });
		// The flag is set here, on the UI thread before the task starts, and cleared in both the
		// callback and the exception handler. It guards the more button, onResume and the
		// adapter's automatic load.
		isLoading = true;
        asynchronous.start();  
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position maps straight to an adapter index because the footer sits after all rows
		// and cannot be selected; only the user photo and user name are passed to the detail
		// screen.
		RecommendAsset4Wy recommendAsset=((RecommendAdapter)getListAdapter()).getItem(position);
		Intent intent = new Intent();
		intent.setClass(this, WyRecommendDetailTab.class);
		intent.putExtra("userpic", recommendAsset.getUserPhoto());
		intent.putExtra("username", recommendAsset.getUserName());
		startActivity(intent);

	}
	
	/**
	 * ArrayAdapter keeps the list passed to it, and add() appends to that same list, so the items
	 * field seen in getView includes rows added in the callback.
	 */
	private class RecommendAdapter extends ArrayAdapter<RecommendAsset4Wy> {

		private ArrayList<RecommendAsset4Wy> items;

		public RecommendAdapter(Context context, int textViewResourceId,
				ArrayList<RecommendAsset4Wy> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Row views are recycled, so each field below is reset for the current asset to avoid
			// showing data from the row's earlier use.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.wyrecommendrow, null);
			}
			RecommendAsset4Wy asset = items
					.get(position);
			if (asset != null) {
				
				ImageView userpic = (ImageView) v.findViewById(R.id.userpic);
				if(userpic != null) {
					userpic.setImageResource(R.drawable.default_user);
					// Tagging the view with its URL lets the callback look up whichever view
					// currently shows that URL; if the row was recycled for another asset, its tag
					// has changed, the lookup fails and the bitmap is only logged, not put into
					// the wrong row.
					userpic.setTag(asset.getUserPhoto());
					Bitmap cachedImage = asyncImageLoader.loadBitmap(asset
							.getUserPhoto(), new AsyncImageLoader.ImageCallback1() {
						public void imageLoaded(Bitmap imageBitmap,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) getListView()
									.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag
										.setImageBitmap(imageBitmap);
							} else {
								Log.d(TAG, "imageViewByTag is null");
							}
						}
					});
					if (cachedImage != null) {
						userpic.setImageBitmap(cachedImage);
					} else {
						userpic.setImageResource(R.drawable.default_user);
					}
				}
				
				TextView assetNameTxt = (TextView) v.findViewById(R.id.assetname);
				if (assetNameTxt != null) {
					SpannableString assetNameSpan = new SpannableString(asset.getAssetName());
					ForegroundColorSpan fcs = null;
					// Vote type 1 colors the whole name dark red, 2 dark green and 0 white.
					if(asset.getVoteType()==1)
					{
						fcs = new ForegroundColorSpan(getResources().getColor(R.drawable.dark_red));// 设置颜色
					}
					else if(asset.getVoteType()==2)
					{
						fcs = new ForegroundColorSpan(getResources().getColor(R.drawable.dark_green));// 设置颜色
					}
					else if(asset.getVoteType()==0)
					{
						fcs = new ForegroundColorSpan(getResources().getColor(R.drawable.white));// 设置颜色
					}
					assetNameSpan.setSpan(fcs , 0, asset.getAssetName().length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					assetNameTxt.setText(assetNameSpan);
				}
				
				TextView recommendcontentText = (TextView) v.findViewById(R.id.recommendcontent);
				if (recommendcontentText != null) {
					// The quoted user name is followed by a phrase chosen by vote type 1, 2 or 0;
					// any other type leaves just the quoted name.
					String recommendcontent="\""+asset.getUserName()+"\"";
					if(asset.getVoteType()==1)
						recommendcontent+="好评了";
					else if(asset.getVoteType()==2)
						recommendcontent+="差评了";
					else if(asset.getVoteType()==0)
						recommendcontent+="推荐了";
					recommendcontentText.setText(recommendcontent);
				}
				
				TextView recommendTime = (TextView) v.findViewById(R.id.recommendTime);
				if (recommendTime != null) {
					// Formatted with the pattern "yyyy-MM-dd HH:mm", giving a date and a 24-hour
					// time down to the minute.
					String date = DateUtil.formatDate(asset.getRecommendTime(), "yyyy-MM-dd HH:mm");
					recommendTime.setText(date);
				}
				
				ImageView assetpic = (ImageView) v.findViewById(R.id.assetpic);
				if(assetpic != null) {
					assetpic.setImageResource(R.drawable.loading);
					// Uses the same tag-by-URL scheme as the user photo, with the loading drawable
					// as the placeholder until the bitmap arrives.
					assetpic.setTag(asset.getBigImageUrl());
					Bitmap cachedImage = asyncImageLoader.loadBitmap(asset
							.getBigImageUrl(), new AsyncImageLoader.ImageCallback1() {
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
					if (cachedImage != null) {
						assetpic.setImageBitmap(cachedImage);
					} else {
						assetpic.setImageResource(R.drawable.loading);
					}
	
				}
				
			}
			
			// 判断是否已填充最后一项数据
			if (position == getCount() - 1 && getCount() < totalcount && !isLoading) {
				// Example: with 20 rows held and a totalcount of 45, drawing position 19 fetches
				// the next page; once 45 rows are held, no more automatic loads start.
				loadWyRecommend();
			}
			return v;

		}
	}

}
