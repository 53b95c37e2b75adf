/*
 * Fetches the XML at the intent's listurl, parses it with AssetListSaxHandler into an AssetList
 * and shows it through RankingAdapter. process does the network and parsing work and hands the
 * list to callback under the key assetList. The registered exception handler only shows a toast
 * and leaves the list empty. Rows prefix their 1-based rank, load cover images through the shared
 * AsyncImageLoader, and show the vote as a percentage.
 */
package com.allavel.vodapp;

import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.common.AssetList;
import com.allavel.common.AssetListSaxHandler;
import com.allavel.common.AsyncImageLoader;
import com.allavel.common.KSHttpClient;
import com.allavel.common.Log;
import com.allavel.common.VideoAsset;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;

/**
 * One ranking tab: the ranked assets that "listurl" gives, in the server's order. A row opens the
 * asset as the category lists do.
 */
public class RankingListActivity extends ListActivity {

	private static String TAG = "RankingListActivity";

	/**
	 * loadBitmap returns a bitmap right away when it already has one; otherwise it calls back
	 * later.
	 */
	private final AsyncImageLoader asyncImageLoader = AsyncImageLoader.instance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String listurl = getIntent().getStringExtra("listurl");
		Log.v(TAG, listurl);

		Asynchronous asynchronous = new Asynchronous(this);
		asynchronous.setLoadingMsg(getString(R.string.retrieving));
		asynchronous.asyncProcess(new AsyncProcess() {
			public int process(Context context, Map<String, Object> parameters) throws Exception {
				AssetList assetList = new AssetList();
				InputStream in = KSHttpClient.getStreamFromGet(listurl);
				// A null stream is turned into an exception, so the failure path shows the network
				// toast.
				if (in == null) {
					throw new Exception("no answer: " + listurl);
				}
				SAXParserFactory.newInstance().newSAXParser().parse(in, new AssetListSaxHandler(context, assetList));
				// The key assetList must match the one callback reads.
				setCallbackParameter("assetList", assetList);
				return 0;
			}
		});
		asynchronous.asyncCallback(new AsyncCallback() {
			public void callback(Context context, Map<String, Object> parameters, Message msg) {
				setListAdapter(new RankingAdapter(((AssetList) parameters.get("assetList"))));
			}
		});
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			public void handle(Context context, Exception exception, Message msg) {
				Toast.makeText(context, R.string.network_problem, Toast.LENGTH_SHORT).show();
			}
		});
		asynchronous.start();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		VideoAsset asset = (VideoAsset) getListAdapter().getItem(position);
		// Type "10" goes to EpisodeAssetActivity and any other type to MovieAssetActivity; both
		// receive the asset key and type.
		Intent intent = new Intent(this, "10".equals(asset.getAssetType())
				? EpisodeAssetActivity.class : MovieAssetActivity.class);
		intent.putExtra("assetKey", asset.getAssetKey());
		intent.putExtra("assetType", asset.getAssetType());
		startActivity(intent);
	}

	private class RankingAdapter extends ArrayAdapter<VideoAsset> {

		RankingAdapter(AssetList assetList) {
			super(RankingListActivity.this, R.layout.assetrow, assetList.getList());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.assetrow, null);
			VideoAsset asset = getItem(position);
			final ImageView imageView = (ImageView) v.findViewById(R.id.assetImage);
			// The placeholder is set first, so a recycled row does not keep the previous asset's
			// cover while the new one loads.
			imageView.setImageResource(R.drawable.loading90_50);
			// The URL tag lets the callback find the row still showing this asset. If the row was
			// recycled for another URL, findViewWithTag finds nothing and the late bitmap is
			// dropped.
			imageView.setTag(asset.getBigImageUrl());
			Bitmap cachedImage = asyncImageLoader.loadBitmap(asset.getBigImageUrl(),
					new AsyncImageLoader.ImageCallback1() {
						public void imageLoaded(Bitmap bitmap, String imageUrl) {
							ImageView imageViewByTag = (ImageView) getListView().findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageBitmap(bitmap);
							}
						}
					});
			if (cachedImage != null) {
				imageView.setImageBitmap(cachedImage);
			}
			((TextView) v.findViewById(R.id.toptext)).setText((position + 1) + ". "
					+ asset.getDisplayName(getApplication()));
			((TextView) v.findViewById(R.id.categorytext)).setText(asset.getOrigin() + "  " + asset.getCategory());
			TextView vote = (TextView) v.findViewById(R.id.bottomtext);
			// A negative vote means there is none and shows as "-". Otherwise the fraction is
			// truncated to a whole percent; for example 0.734 shows as 73%.
			vote.setText(asset.getVote() < 0 ? "-" : (int) (asset.getVote() * 100) + "%");
			// Values of 0.6 and above get the good colour, and everything below, including a
			// missing negative vote, gets the bad colour.
			vote.setTextColor(getResources().getColor(
					asset.getVote() >= 0.6 ? R.color.good_vote_color : R.color.bad_vote_color));
			return v;
		}
	}
}
