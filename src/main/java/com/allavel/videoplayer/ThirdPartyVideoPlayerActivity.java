package com.allavel.videoplayer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.allavel.R;

import java.util.ArrayList;

/**
 * Hands the first media file of the extra "urls" to a player app the user has installed, then
 * closes.
 */
public class ThirdPartyVideoPlayerActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> urls = getIntent().getStringArrayListExtra("urls");
		if (urls != null && urls.size() > 0) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(urls.get(0)), "video/*");
			intent.putExtra(Intent.EXTRA_TITLE, getIntent().getStringExtra("assetName"));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.asset_no_player, Toast.LENGTH_LONG).show();
			}
		}
		finish();
	}
}
