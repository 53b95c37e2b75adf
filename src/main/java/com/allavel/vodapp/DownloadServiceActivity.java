/*
 * Starts and binds DownloadService, then shows its tasks through an ArrayAdapter that refresh
 * fills again every 1000 ms on the UI thread. Starting before binding keeps the service and its
 * downloads running after this screen unbinds in onDestroy. The connection calls
 * initializeDownloadTasks, so stored tasks appear and resume.
 */
package com.allavel.vodapp;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allavel.common.entity.DownloadTaskEntity;

import java.util.ArrayList;

/**
 * The downloads screen: every task of DownloadService with its state and progress, refreshed each
 * second while shown.
 */
public class DownloadServiceActivity extends ListActivity {

	/**
	 * Null until the connection arrives; refresh leaves the list alone while it is null.
	 */
	private DownloadService downloadService = null;
	private ArrayAdapter<DownloadTaskEntity> adapter;
	private final Handler refreshHandler = new Handler();

	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			downloadService = ((DownloadService.DownloadBinder) service).getService();
			downloadService.initializeDownloadTasks();
			refresh.run();
		}

		public void onServiceDisconnected(ComponentName className) {
			downloadService = null;
		}
	};

	private final Runnable refresh = new Runnable() {
		public void run() {
			// Clearing any pending post first keeps a single refresh loop, since both onResume and
			// onServiceConnected call run.
			refreshHandler.removeCallbacks(this);
			if (downloadService != null) {
				adapter.clear();
				// The adapter holds the service's own task objects, so each tick shows their
				// fields as they stand at that moment.
				adapter.addAll(downloadService.getDownloadTasks());
			}
			refreshHandler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.asset_download_list);
		NavigationBar.setup(this);
		adapter = new ArrayAdapter<DownloadTaskEntity>(this, R.layout.asset_download_row, new ArrayList<DownloadTaskEntity>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView != null ? convertView : View.inflate(getContext(), R.layout.asset_download_row, null);
				DownloadTaskEntity task = getItem(position);
				// Integer percent: for example, 3 000 000 of 12 000 000 bytes gives 25, and a
				// total of 0 shows 0. The status value indexes the string array
				// asset_download_states directly, so each status constant must be a valid position
				// in it.
				int percent = task.getTotal() > 0 ? (int) (task.getDownloaded() * 100 / task.getTotal()) : 0;
				((TextView) v.findViewById(R.id.asset_download_name)).setText(task.getVideoName());
				((TextView) v.findViewById(R.id.asset_download_state)).setText(
						getResources().getStringArray(R.array.asset_download_states)[task.getStatus()] + " " + percent + "%");
				((ProgressBar) v.findViewById(R.id.asset_download_progress)).setProgress(percent);
				return v;
			}
		};
		setListAdapter(adapter);
		startService(new Intent(this, DownloadService.class));
		bindService(new Intent(this, DownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh.run();
	}

	@Override
	protected void onPause() {
		// Stops the loop while the screen is hidden; onResume starts it again.
		refreshHandler.removeCallbacks(refresh);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unbindService(mConnection);
		super.onDestroy();
	}
}
