/*
 * Shows recommended assets for a logged-in user, or a login prompt when no username is stored.
 * onResume picks which panel is visible and, for a logged-in user whose list is still empty, calls
 * loadPreRecommend, which the retry button also calls. loadPreRecommend runs an Asynchronous job
 * that fetches a JSON string, then parses it in the callback and refills the one RecommendAdapter
 * set in onCreate. Tapping a row sends an asynchronous notice for that asset and opens an episode
 * or movie screen chosen by asset type.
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
import com.allavel.common.RecommendAsset;
import com.allavel.common.StringUtil;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.UserLoginActivity;
import com.allavel.user.UserService;
import com.allavel.user.recommend.RecommendService;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PerRecommendActivity extends ListActivity {

	private final String TAG = "PerRecommendActivity";
	/**
	 * Set to this activity in onCreate; used as the Context for the adapter, the login intent and
	 * every Asynchronous job.
	 */
	private Activity context;
	/**
	 * Shared loader from instance(); getView asks it for each row's image.
	 */
	private AsyncImageLoader asyncImageLoader = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.pre_recommend_listactivity);
		context = this;
		asyncImageLoader = AsyncImageLoader.instance();
		
		Button moreDataButton = (Button) findViewById(R.id.moreData);
		// Retry button: loadPreRecommend hides it while loading, and the failure paths show it
		// again.
		moreDataButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				loadPreRecommend();
			}
			
		});
		
		Button login_button = (Button)this.findViewById(R.id.need_login_button);
    	login_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(context, UserLoginActivity.class);
				startActivity(intent);
			}
    	});
		// The list starts empty, so onResume's getCount() == 0 check triggers the first load once
		// a username exists.
		ArrayList<RecommendAsset> recommends = new ArrayList<RecommendAsset>();
		RecommendAdapter adapter = new RecommendAdapter(context, R.layout.assetrow, recommends);
		setListAdapter(adapter);
		
	}
	
	@Override
	protected void onResume() {
		
		UserService userService = UserService.getInstance();
		String userName = userService.getUsername();
		// A username that is only whitespace also counts as logged out; the list is hidden and no
		// load is made.
		if(userName == null || userName.trim().length() == 0){
			
			findViewById(R.id.needLogin).setVisibility(View.VISIBLE);
			findViewById(R.id.preRecommendList).setVisibility(View.GONE);
			
			TextView emptyStatusView = (TextView) findViewById(R.id.no_favorites);
			if (emptyStatusView != null) {
				emptyStatusView.setText(getString(R.string.not_login_long));
			}
		}else{
			findViewById(R.id.preRecommendList).setVisibility(View.VISIBLE);
			findViewById(R.id.needLogin).setVisibility(View.GONE);
			
			// Loads only while the list is empty, so coming back to a filled screen keeps its rows
			// without fetching again.
			if(this.getListView().getCount() == 0){
				loadPreRecommend();
			}
		
		}
		super.onResume();
	}
	
	/**
	 * Hides the retry button and empty text and shows the loading view, then runs the fetch; the
	 * reply reaches the callback under the "result" key, and either the callback or the exception
	 * handler ends by hiding the loading view.
	 */
	private void loadPreRecommend(){
		final TextView empty = (TextView) this.findViewById(R.id.empty);
		findViewById(R.id.moreData).setVisibility(View.GONE);
		
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
		if (empty != null) {
		    empty.setVisibility(View.GONE);
		}
		Asynchronous asynchronous = new Asynchronous(context);
        asynchronous.asyncProcess(new AsyncProcess(){

			@Override
			public int process(Context context, Map<String, Object> inputparameter)
					throws Exception {
				String perRecommendStr = RecommendService.getInstance().getPer_Recommend();
				setCallbackParameter("result", perRecommendStr);
				return 0;
			}
        	
        });
        
        asynchronous.asyncCallback(new AsyncCallback(){

			@Override
			public void callback(Context context, Map<String, Object> outputparameter,Message m) {
				try{
					// A missing entry becomes "", so a null reply and an empty reply both take the
					// network-problem branch.
					String result = outputparameter.get("result") == null ? "" : outputparameter.get("result").toString();
					
					if (result == null || "".equals(result)) {
		                if (empty != null) {
		                    empty.setVisibility(View.VISIBLE);
		                    empty.setText(getString(R.string.network_problem));
		                }
		                
						Toast.makeText(context, PerRecommendActivity.this.getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
						findViewById(R.id.moreData).setVisibility(View.VISIBLE);
					}else{
						JSONObject jsonObj = new JSONObject(result);
						// ret 1 carries a server message, which is URL-decoded, toasted and
						// followed by the no-recommend text; any other value is read as success
						// with a data.info array. A missing key throws and lands in the catch
						// below.
						int ret = jsonObj.getInt("ret");
						if(1 == ret){
							String msg = jsonObj.getString("msg");
							msg = StringUtil.urlDecode(msg);
							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
							if (empty != null) {
			                    empty.setVisibility(View.VISIBLE);
			                    empty.setText(getString(R.string.no_recommend));
			                }
						}else{
							RecommendAdapter myAdapter = ((RecommendAdapter) PerRecommendActivity.this.getListAdapter());
							
							JSONObject dataObj = jsonObj.getJSONObject("data");
							JSONArray array = dataObj.getJSONArray("info");

							// An empty info array keeps the current rows and shows the
							// no-recommend text; a non-empty one replaces all rows.
							if(array.length() != 0){
								myAdapter.clear();
								for (int i=0;i<array.length();i++) {
									JSONObject obj = array.getJSONObject(i);
									RecommendAsset recommendAsset = RecommendAsset.getRecommendAssetByJsonObj(obj);
									// Entries the parser turns into null are skipped: 5 entries
									// with one unparseable gives 4 rows.
									if(recommendAsset != null)
										myAdapter.add(recommendAsset);
								}
								findViewById(R.id.loading).setVisibility(View.GONE);
								
								((BaseAdapter) PerRecommendActivity.this.getListAdapter()).notifyDataSetChanged();
								
							}else{
								if (empty != null) {
				                    empty.setVisibility(View.VISIBLE);
				                    empty.setText(getString(R.string.no_recommend));
				                }
							}
						}
					}
				}catch(Exception e)
				{
					// A reply that does not parse counts as a network problem: a toast, and the
					// retry button is shown again.
					Log.v(TAG, e.getMessage());
					Toast.makeText(context, PerRecommendActivity.this.getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
					findViewById(R.id.moreData).setVisibility(View.VISIBLE);
				}
				// Reached after success, a server message or a caught parse error, so the callback
				// always hides the loading view.
				findViewById(R.id.loading).setVisibility(View.GONE);
				
			}
        	
        });
        
        // Used when the process step throws: shows the network-problem text and the retry button
        // and hides the loading view, but with no toast, unlike the callback's catch.
        asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){

			@Override
			public void handle(Context context, Exception e, Message m) {
				if (empty != null) {
	                empty.setVisibility(View.VISIBLE);
	                empty.setText(getString(R.string.network_problem));
	            }
				findViewById(R.id.moreData).setVisibility(View.VISIBLE);
				findViewById(R.id.loading).setVisibility(View.GONE);
				
			}
        });
        
        asynchronous.start();
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final RecommendAsset recommendAsset = ((RecommendAdapter) getListAdapter()).getItem(position);
		// The notice call's reply is only logged and its callback is empty; the screen change
		// below does not wait for it.
		Asynchronous asynchronous = new Asynchronous(context);
		asynchronous.asyncProcess(new AsyncProcess(){
			@Override
			public int process(Context context, Map<String, Object> inputparameter)
					throws Exception {
				String result = RecommendService.getInstance().noticeupdate(recommendAsset.getAssetId());
				
				Log.v(TAG, "noticeupdae: result" + result);
				return 0;
			}
		});
		asynchronous.asyncCallback(new AsyncCallback(){
			@Override
			public void callback(Context context,
					Map<String, Object> outputparameter, Message m) {
			}	
		});
		asynchronous.start();
    	Intent intent = new Intent();
        
		// Type "10" opens the episode screen; any other type value opens the movie screen.
		if(recommendAsset.getAssetType().equals("10")){
			intent.setClass(this, EpisodeAssetActivity.class);
		}else {
			intent.setClass(this, MovieAssetActivity.class);
		}
		// The opened screen receives the asset's key and type as the "assetKey" and "assetType"
		// extras.
		intent.putExtra("assetKey", recommendAsset.getAssetKey());
		intent.putExtra("assetType", recommendAsset.getAssetType());
		this.startActivity(intent);
	}
	
	/**
	 * Keeps its own reference to the same list given to ArrayAdapter, so the add and clear calls
	 * in loadPreRecommend are what items.get(position) reads.
	 */
	private class RecommendAdapter extends ArrayAdapter<RecommendAsset> {
        private ArrayList<RecommendAsset> items;

        public RecommendAdapter(Context context, int textViewResourceId, ArrayList<RecommendAsset> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled row views are reused; assetrow is inflated only when none is given.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.assetrow, null);
            }
            RecommendAsset asset = items.get(position);
            if (asset != null) {
                    ImageView imageView = (ImageView) v.findViewById(R.id.assetImage);
                    if (imageView != null) {
                    	// The placeholder clears any image left from a recycled row, and tagging
                    	// with the URL lets the load callback find the view by tag; if the row now
                    	// shows another URL, the lookup finds nothing and the late bitmap is
                    	// dropped.
                    	imageView.setImageResource(R.drawable.loading90_50);
                    	imageView.setTag(asset.getBigImageUrl());
                    	Bitmap bitmap = asyncImageLoader.loadBitmap(asset.getBigImageUrl(), new AsyncImageLoader.ImageCallback1() {
                			@Override
                			public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
                				ImageView imageViewByTag= (ImageView) PerRecommendActivity.this.getListView().findViewWithTag(imageUrl);
                				if (imageViewByTag != null) {
                					imageViewByTag.setImageBitmap(imageBitmap);
                        		}
                    		}
                		});
                	// A non-null return is set at once; otherwise the callback above sets the
                	// image when it arrives.
                	if (bitmap != null) {
                		imageView.setImageBitmap(bitmap);
                	}
            	}
                TextView tt = (TextView) v.findViewById(R.id.toptext);
                if (tt != null) {
                     String assetName = asset.getAssetName();
                     tt.setText(assetName);
                }
                TextView categoryt = (TextView) v.findViewById(R.id.categorytext);
                if (categoryt != null) {
                     String categoryText = asset.getOrigin();
                     // With a non-empty origin the text is origin, two spaces, then category:
                     // origin "US" and category "Drama" give "US  Drama".
                     if(categoryText != null && !categoryText.equals("")){
                    	 categoryText = categoryText + "  " + asset.getCategory() ;
                     }else{
                    	 categoryText = asset.getCategory();
                     }
                     categoryt.setText(categoryText);
                }
                TextView bt = (TextView) v.findViewById(R.id.bottomtext);
                if (bt != null) {
                	String voteString = "-";
                	// Vote is a fraction: 0.6 and above uses the good color, 0 up to 0.6 the bad
                	// color, and a negative vote shows "-". intValue truncates, so 0.756 gives
                	// 75.6 and shows "75%".
                	if(asset.getVote() >= 0.6){
                		voteString = new Double(asset.getVote() * 100).intValue() + "%";
                		bt.setTextColor (getResources().getColor (R.color.good_vote_color));
        			}
        			else if(asset.getVote() >= 0){
        				voteString = new Double(asset.getVote() * 100).intValue() + "%";
        				bt.setTextColor (getResources().getColor (R.color.bad_vote_color));
        			}else{
        				bt.setTextColor (getResources().getColor (R.drawable.white));
                    }
                    bt.setText(voteString);
                }
                TextView total = (TextView) v.findViewById(R.id.assetTotal);
                if (total != null){
                	
                	String totalStr = "";
                	
                	// Type "10" hides this field; types 11, 13 and 16 show a status string with
                	// {total} replaced, 12 shows the show time, and any other type shows empty
                	// text.
                	if(total != null && !"10".equals(asset.getAssetType())  ){
	                    total.setVisibility(View.VISIBLE);
				    	if("11".equals(asset.getAssetType()) || "13".equals(asset.getAssetType()) || "16".equals(asset.getAssetType())){
				    		String msg;
							// finished 0 and 2 pick their own strings; every other value uses the
							// finished text.
							if(asset.getFinished() == 0){
								msg = PerRecommendActivity.this.getString(R.string.no_finished);
							} else if (asset.getFinished() == 2) {
								msg = getString(R.string.lacked);
							} else {
				    			msg =PerRecommendActivity.this.getString(R.string.finished);
							}
				    		totalStr = StringUtil.replace(msg, "{total}", String.valueOf(asset.getTotal()));
				    	}else if("12".equals(asset.getAssetType())){
				    		PerRecommendActivity.this.getString(R.string.last_term);
				    		totalStr = String.valueOf(asset.getShowTime());
				    	}
				        total.setText(totalStr);
                	}else{
                		total.setVisibility(View.GONE);
                	}
                }
            }
            return v;
        }
	 	}
	
}
