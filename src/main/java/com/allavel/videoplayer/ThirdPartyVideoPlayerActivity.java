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
 * Hands the media files of the extra "urls" one after another to a player app the user has
 * installed: each file when the player returns from the one before, then closes.
 */
public class ThirdPartyVideoPlayerActivity extends Activity {

	private ArrayList<String> urls;
	private int current = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		urls = getIntent().getStringArrayListExtra("urls");
		if (urls != null && urls.size() > 0) {
			play();
		} else {
			finish();
		}
	}

	private void play() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(urls.get(current)), "video/*");
		intent.putExtra(Intent.EXTRA_TITLE, getIntent().getStringExtra("assetName"));
		try {
			// Started for a result only so that onActivityResult signals when the player came
			// back; the result code itself is not read.
			startActivityForResult(intent, current);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.asset_no_player, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		current++;
		if (current < urls.size()) {
			play();
		} else {
			finish();
		}
	}
}
