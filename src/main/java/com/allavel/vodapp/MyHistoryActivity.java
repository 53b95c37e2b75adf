/*
 * Shows the user's viewing history from UserHistoryService as a list, optionally narrowed to one
 * asset type code picked in a spinner. The chosen code is kept in assettype, and buildData reads
 * it to fetch the matching history. buildRow formats each entry with an image and a type-prefixed
 * title, and a click opens a detail activity for that entry. Changing the spinner clears the rows
 * and reloads, while clearListener, also reached from the options menu, wipes the stored history
 * and the rows.
 */
package com.allavel.vodapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.allavel.common.AsyncImageLoader;
import com.allavel.common.Log;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.activity.CommonListActivity;
import com.allavel.common.activity.CommonResultSet;
import com.allavel.user.history.UserHistoryAsset;
import com.allavel.user.history.UserHistoryService;

import java.util.ArrayList;
import java.util.List;

public class MyHistoryActivity extends CommonListActivity {
	private static String TAG = "MyHistoryActivity";

	/**
	 * Lets the inner listeners pass this activity wherever a context is needed.
	 */
	private MyHistoryActivity context = this;

	private AsyncImageLoader asyncImageLoader = null;

	/**
	 * Filter passed to getHistory: a type code, or null for all types. onCreate replaces it with
	 * the assettype intent extra, which may also be null.
	 */
	private String assettype ="";
	
	private Spinner spinnerassettype;				//资源类型

	/**
	 * Clears the persisted history first and then the adapter rows, so the list empties without a
	 * reload; the clicked view is not used.
	 */
	View.OnClickListener clearListener = new View.OnClickListener() {
		public void onClick(View v) {
			UserHistoryService userHistoryService = UserHistoryService.getInstance();
			userHistoryService.clearHistory(context);
			clearRowAdapter();
		}
	};

	@Override
	protected void onResume() {
		// Loads only when there are no rows yet, so returning to a filled list keeps it as it is,
		// while an empty list is queried again on each resume.
		if (this.getListAdapter() == null || this.getListAdapter().getCount() == 0) {
			getData();
		}
		super.onResume();
		MobclickAgentWrapper.onResume(this);
	}

	@Override  
	public void onPause(){  
		super.onPause();
		MobclickAgentWrapper.onPause(this);
	}

	@Override
	protected void beforeGetData() {
	}

	@Override
	protected void afterGetData(BaseAdapter ba,CommonResultSet ars) {

		TextView emptyStatusView = (TextView) findViewById(android.R.id.empty);
		// Applies the no-history text again whenever a load returns zero results.
		if(ars.getSize() == 0) emptyStatusView.setText(context.getString(R.string.str_ks_no_history));

	}

	@Override
	protected void errorGetData() {
	}

	@Override
	protected CommonResultSet buildData() {
		CommonResultSet results = new CommonResultSet(); 
		UserHistoryService userHistoryService = UserHistoryService.getInstance();
		// A null assettype or a code such as 11 decides which stored entries come back.
		List<UserHistoryAsset> list = userHistoryService.getHistory(context, assettype);
		results.setResults(list);
		return results;
	}

	protected View buildRow(Object rowObj, int position, View v,ViewGroup parent) {
		final UserHistoryAsset userHistoryAsset = (UserHistoryAsset) rowObj;

		ImageView imageView = (ImageView) v.findViewById(R.id.assetImage);
		TextView tt = (TextView) v.findViewById(R.id.toptext);

		if(imageView != null){
			// The placeholder is set first, and the view is tagged with the image URL so the
			// loader's callback can find the right view by tag. If the row was reused for another
			// entry, its tag has changed and a late bitmap for the old URL finds no view.
			imageView.setImageResource(R.drawable.loading90_50);
			imageView.setTag(userHistoryAsset.getBigImageUrl());
			Bitmap cachedImage = asyncImageLoader.loadBitmap(userHistoryAsset.getBigImageUrl(),new AsyncImageLoader.ImageCallback1() {
				public void imageLoaded(Bitmap imageBitmap,String imageUrl) {
					ImageView imageViewByTag = (ImageView) getListView().findViewWithTag(imageUrl);
					if (imageViewByTag != null) {
						imageViewByTag.setImageBitmap(imageBitmap);
					}
				}
			});
			// A non-null return means the bitmap was already cached, so it is shown at once.
			if (cachedImage != null) {
				imageView.setImageBitmap(cachedImage);
			}
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}

			});

			// The title is filled only inside the image view check, so a row without assetImage
			// gets no title.
			if(tt != null){
				// Set asset type, title and episode


				String type = "";
				// A code not listed here leaves the type prefix empty.
				if(userHistoryAsset.getAssetType().equals("10")){
					type = getString(R.string.type_movie);
				}
				else if(userHistoryAsset.getAssetType().equals("11")){
					type = getString(R.string.type_series);
				}
				else if(userHistoryAsset.getAssetType().equals("12")){
					type = getString(R.string.type_variety);
				}
				else if(userHistoryAsset.getAssetType().equals("13")){
					type = getString(R.string.type_cartoon);
				}
				else if(userHistoryAsset.getAssetType().equals("16")){
					type = getString(R.string.type_jishi);
				}

				String assetName = type + userHistoryAsset.getAssetName();

				String idx = "";

				// Example: code 12 with showtime 20 gives the name plus 第20期; any other code with
				// index 3 gives 第3集. A blank showtime or an index of 0 leaves idx empty, and the
				// title then ends with a space.
				if(userHistoryAsset.getAssetType().equals("12")){	//综艺节目
					if(userHistoryAsset.getShowtime()!=null && userHistoryAsset.getShowtime().trim().length()>0){
						idx = "第" + userHistoryAsset.getShowtime() + "期";
					}
				}
				else{
					if(userHistoryAsset.getIndex() != 0) {
						idx = "第" + userHistoryAsset.getIndex() + "集";
					}
				}

				tt.setText(new StringBuilder(assetName).append(" ").append(idx).toString());
			}

		}
		return v;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.v(TAG, "Starting AssetActivity at position" + position);
		UserHistoryAsset userHistoryAsset = (UserHistoryAsset) this
		.getItemObject(position);

		Intent intent = new Intent();
		// Code 10 opens EpisodeAssetActivity and any other code opens MovieAssetActivity; both
		// receive assetKey and assetType.
		if(userHistoryAsset.getAssetType().equals("10")){
			intent.setClass(this, EpisodeAssetActivity.class);
		}
		else{
			intent.setClass(this, MovieAssetActivity.class);
		}

		intent.putExtra("assetKey", userHistoryAsset.getAssetKey());
		intent.putExtra("assetType", userHistoryAsset.getAssetType());

		startActivity(intent);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myviews_activity);

		asyncImageLoader = AsyncImageLoader.instance();

		TextView emptyStatusView = (TextView) findViewById(android.R.id.empty);
		emptyStatusView.setText(getString(R.string.str_ks_no_history));
		// The list starts empty; rows arrive once getData runs from a spinner selection or from
		// onResume.
		ArrayList<Object> results = new ArrayList<Object>();
		initList(context, results, R.layout.myassetrow,false,1);

		spinnerassettype=(Spinner)findViewById(R.id.assettypeSelect);

		ArrayAdapter<CharSequence> mAdapter = ArrayAdapter.createFromResource(this, R.array.assettype, R.drawable.drop_list_hover);

		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// This second setDropDownViewResource replaces the first, so drop_list_ys is the layout
		// the drop-down rows use.
		mAdapter.setDropDownViewResource(R.drawable.drop_list_ys);

		spinnerassettype.setAdapter(mAdapter);

		spinnerassettype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> adapterView, View view, int position,long id) {

				//获取选择的项的值
				String typeLabel= adapterView.getSelectedItem().toString();

				// Rows are cleared before reloading so old entries don't mix with the new ones; a
				// label that matches no branch keeps the previous assettype.
				clearRowAdapter();

				if(typeLabel.equals("全部")){
					// Null means getHistory is not filtered by type.
					assettype=null;
				}
				else if(typeLabel.equals("电视剧")){
					assettype="11"; 
				}
				else if(typeLabel.equals("综艺")){
					assettype="12"; 
				}
				else if(typeLabel.equals("动漫")){
					assettype="13"; 
				}
				else if(typeLabel.equals("电影")){
					assettype="10"; 
				}
				else if(typeLabel.equals("纪实")){
					assettype="16"; 
				}

				getData();
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
			}

		});

		// An extra of 10, 11, 12, 13 or 16 preselects spinner positions 1 to 5; a missing or other
		// value leaves the default selection.
		assettype=getIntent().getStringExtra("assettype");
		if("10".equals(assettype)){
			spinnerassettype.setSelection(1);		
		}
		else if("11".equals(assettype)){
			spinnerassettype.setSelection(2);		
		}
		else if("12".equals(assettype)){
			spinnerassettype.setSelection(3);		
		}
		else if("13".equals(assettype)){
			spinnerassettype.setSelection(4);		
		}
		else if("16".equals(assettype)){
			spinnerassettype.setSelection(5);		
		}

	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_clear_history:
			// Reuses clearListener; the view passed is whatever this id resolves to in the layout,
			// and the listener ignores it.
			clearListener.onClick(findViewById(R.id.menu_clear_history));
			handled = true;
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		// Returning true lets the inflated historymenu items show.
		inflater.inflate(R.menu.historymenu, menu);
		return true;
	}
}
