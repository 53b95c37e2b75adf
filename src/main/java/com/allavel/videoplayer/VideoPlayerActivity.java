/*
 * Loads the layout, reads the url list and an optional referer, then drives one VideoView. play
 * sets the URI at current and starts it, the completion listener advances current, and the error
 * listener ends the activity. The caller learns the outcome only through the result, which is
 * RESULT_OK after the last file completes.
 */
package com.allavel.videoplayer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.allavel.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The built-in player: plays the media files of the extra "urls" one after another, with the title
 * above them. When the last one has played it answers RESULT_OK, so the episode page goes on to the
 * next episode.
 */
public class VideoPlayerActivity extends Activity {

	private ArrayList<String> urls;
	private int current = 0;
	private VideoView videoView;
	/**
	 * Sent with every media request. It holds Referer only when the intent gave one and is empty
	 * otherwise.
	 */
	private final Map<String, String> headers = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.asset_video_player);
		urls = getIntent().getStringArrayListExtra("urls");
		if (getIntent().getStringExtra("referer") != null) {
			headers.put("Referer", getIntent().getStringExtra("referer"));
		}
		((TextView) findViewById(R.id.asset_video_title)).setText(getIntent().getStringExtra("assetName"));
		videoView = (VideoView) findViewById(R.id.asset_video_view);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				current++;
				if (current < urls.size()) {
					play();
				} else {
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Any playback error closes the player without RESULT_OK. Returning true marks the
				// error as handled, so VideoView shows no error dialog of its own.
				finish();
				return true;
			}
		});
		// Checked after the listeners are set; an empty or missing list finishes without a result.
		if (urls == null || urls.size() == 0) {
			finish();
		} else {
			play();
		}
	}

	private void play() {
		videoView.setVideoURI(Uri.parse(urls.get(current)), headers);
		videoView.start();
	}
}
