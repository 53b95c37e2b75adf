package com.allavel.dlna;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.allavel.R;

import java.util.ArrayList;

/**
 * Play on TV: shows the video's title and the media files handed over for the TV, and the state of
 * the search for a TV on the network (no DLNA device stack is built in, so none is found).
 */
public class DlnaControlActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.asset_dlna_control);
		((TextView) findViewById(R.id.asset_dlna_title)).setText(getIntent().getStringExtra("assetName"));
		ArrayList<String> urls = getIntent().getStringArrayListExtra("urls");
		StringBuilder text = new StringBuilder();
		for (int i = 0; urls != null && i < urls.size(); i++) {
			text.append(urls.get(i)).append('\n');
		}
		((TextView) findViewById(R.id.asset_dlna_urls)).setText(text);
	}
}
