/*
 * Keeps every task in one list shared with the bound screen and runs downloads on a single-thread
 * executor, so one runs at a time, in queue order. download resolves the media URLs with
 * ObtainVideoService and fetches each one over HTTP, with the task's page as Referer. Each file is
 * appended to one output file, and downloaded and total are updated as bytes arrive. save writes
 * the whole list to the preferences file as JSON at each state change. initializeDownloadTasks
 * reads the list back and must run before it is used; the screen calls it when it binds.
 */
package com.allavel.vodapp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.allavel.common.Log;
import com.allavel.common.ObtainVideoService;
import com.allavel.common.entity.DownloadTaskEntity;
import com.allavel.common.entity.VideoUrl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads videos one after another into the app's storage. A task names the site page; its media
 * files are resolved again here and written, in order, into one file. The tasks and their states
 * are kept in the preferences file "download_tasks", so unfinished ones go on after a restart.
 */
public class DownloadService extends Service {

	private static final String TAG = "DownloadService";
	private static final String TASKS_FILE = "download_tasks";

	/**
	 * Returned from onBind, so a client in the same process gets this service object directly.
	 */
	public class DownloadBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	private final IBinder binder = new DownloadBinder();
	/**
	 * Copy-on-write, so the UI thread and save can iterate the list while it grows without a
	 * ConcurrentModificationException.
	 */
	private final List<DownloadTaskEntity> tasks = new CopyOnWriteArrayList<DownloadTaskEntity>();
	private final ExecutorService queue = Executors.newSingleThreadExecutor();
	private boolean initialized = false;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public List<DownloadTaskEntity> getDownloadTasks() {
		return tasks;
	}

	/** Loads the stored tasks once, and queues again those that did not finish. */
	public synchronized void initializeDownloadTasks() {
		// Guards against a second load, which would duplicate every task and queue each one again.
		if (initialized) {
			return;
		}
		initialized = true;
		try {
			JSONArray saved = new JSONArray(getSharedPreferences(TASKS_FILE, MODE_PRIVATE).getString("tasks", "[]"));
			for (int i = 0; i < saved.length(); i++) {
				JSONObject json = saved.getJSONObject(i);
				DownloadTaskEntity task = new DownloadTaskEntity();
				task.setVideoName(json.getString("videoName"));
				task.setVideoType(json.getInt("videoType"));
				task.setRefererPage(json.getString("refererPage"));
				// save drops keys whose value is null, so the optional fields are read with a null
				// fallback.
				task.setFileType(json.optString("fileType", null));
				task.setAssetId(json.getLong("assetId"));
				task.setAssetType(json.getInt("assetType"));
				task.setItemId(json.getLong("itemId"));
				task.setIdx(json.getLong("idx"));
				task.setShowtime(json.optString("showtime", null));
				task.setStatus(json.getInt("status"));
				task.setDownloaded(json.getLong("downloaded"));
				task.setTotal(json.getLong("total"));
				task.setFilePath(json.optString("filePath", null));
				tasks.add(task);
				// Waiting, downloading and failed tasks all go back on the queue, and a download
				// cut off by a restart starts again from zero.
				if (task.getStatus() != DownloadTaskEntity.STATUS_FINISHED) {
					enqueue(task);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "stored tasks not read: " + e);
		}
	}

	public void startDownload(DownloadTaskEntity task) {
		// Saved before queueing, so the task is kept across a restart even if it never starts.
		tasks.add(task);
		save();
		enqueue(task);
	}

	private void enqueue(final DownloadTaskEntity task) {
		// Marked waiting right away; the change stays in memory only until the next save.
		task.setStatus(DownloadTaskEntity.STATUS_WAITING);
		queue.execute(new Runnable() {
			public void run() {
				download(task);
			}
		});
	}

	private void download(DownloadTaskEntity task) {
		task.setStatus(DownloadTaskEntity.STATUS_DOWNLOADING);
		// Every attempt starts again at byte 0, and the file is overwritten rather than resumed.
		task.setDownloaded(0);
		save();
		try {
			VideoUrl videoUrl = ObtainVideoService.getVideoUrl(task.getRefererPage(), getApplication(), task.getVideoType());
			if (videoUrl == null || videoUrl.getMediaFileList().size() == 0) {
				throw new Exception("no media files for " + task.getRefererPage());
			}
			// Falls back on internal storage when external storage is not available.
			File dir = getExternalFilesDir("download");
			if (dir == null) {
				dir = getFilesDir();
			}
			dir.mkdirs();
			String type = videoUrl.getFiletype() == null ? "mp4" : videoUrl.getFiletype();
			// Named by asset id and episode index, so a second task for the same episode writes
			// the same file. For example, asset 42, idx 3 and type mp4 give 42_3.mp4.
			File file = new File(dir, task.getAssetId() + "_" + task.getIdx() + "." + type);
			task.setFilePath(file.getAbsolutePath());
			OutputStream out = new FileOutputStream(file);
			try {
				for (String media : videoUrl.getMediaFileList()) {
					HttpURLConnection conn = (HttpURLConnection) new URL(media).openConnection();
					conn.setRequestProperty("Referer", task.getRefererPage());
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new Exception("HTTP " + conn.getResponseCode() + " for " + media);
					}
					// The total grows one file at a time: the bytes so far plus this file's
					// length, where an unknown length (-1) counts as 0. The percentage can
					// therefore drop when the next file starts.
					task.setTotal(task.getDownloaded() + Math.max(0, conn.getContentLength()));
					InputStream in = conn.getInputStream();
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
						task.setDownloaded(task.getDownloaded() + n);
					}
					in.close();
					conn.disconnect();
				}
			} finally {
				out.close();
			}
			// After success the total is set to what was written, so the percentage ends at 100
			// whenever any bytes arrived.
			task.setTotal(task.getDownloaded());
			task.setStatus(DownloadTaskEntity.STATUS_FINISHED);
		} catch (Exception e) {
			Log.e(TAG, "download of " + task.getVideoName() + " failed: " + e);
			// The partial file stays on disk with filePath still set.
			task.setStatus(DownloadTaskEntity.STATUS_FAILED);
		}
		save();
	}

	/**
	 * Synchronized because the worker thread and the UI thread both call it; each call writes the
	 * whole list.
	 */
	private synchronized void save() {
		JSONArray saved = new JSONArray();
		try {
			for (DownloadTaskEntity task : tasks) {
				saved.put(new JSONObject().put("videoName", task.getVideoName()).put("videoType", task.getVideoType())
						.put("refererPage", task.getRefererPage()).put("fileType", task.getFileType())
						.put("assetId", task.getAssetId()).put("assetType", task.getAssetType())
						.put("itemId", task.getItemId()).put("idx", task.getIdx()).put("showtime", task.getShowtime())
						.put("status", task.getStatus()).put("downloaded", task.getDownloaded())
						.put("total", task.getTotal()).put("filePath", task.getFilePath()));
			}
		} catch (Exception e) {
			Log.e(TAG, "tasks not stored: " + e);
		}
		getSharedPreferences(TASKS_FILE, MODE_PRIVATE).edit().putString("tasks", saved.toString()).commit();
	}
}
