/*
 * getData calls beforeGetData and then runs buildData on a new thread. The result is posted to the
 * main looper, where it is appended to the RowAdapter set by initList and afterGetData is called.
 * A null result or a thrown exception goes to errorGetData instead. Each load is numbered by
 * loadCount, and clearRowAdapter raises that number, so a load that finishes after a newer load or
 * a clear is dropped. initList must run before getData, since both the append and the clear cast
 * the list adapter to RowAdapter.
 */
package com.allavel.common.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.allavel.common.Log;

import java.util.List;

/**
 * A list screen whose rows come from buildData, run on a worker thread; getData appends them to
 * the RowAdapter and each row is drawn by buildRow. Only the latest load is applied.
 */
public abstract class CommonListActivity extends ListActivity {
	private static final String TAG = "CommonListActivity";
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Compared on the main thread, so getData and clearRowAdapter must also be called there for
	 * the count to match the check.
	 */
	private int loadCount = 0;

	protected abstract void beforeGetData();

	protected abstract void afterGetData(BaseAdapter ba, CommonResultSet rs);

	protected abstract void errorGetData();

	protected abstract CommonResultSet buildData();

	protected abstract View buildRow(Object rowObj, int position, View rowView, ViewGroup parent);

	/** Sets the adapter over rows, each drawn from rowLayoutId. */
	protected void initList(Activity ctx, List rows, int rowLayoutId, boolean b, int n) {
		setListAdapter(new RowAdapter(ctx, rowLayoutId, rows));
	}

	protected void getData() {
		beforeGetData();
		final int load = ++loadCount;
		new Thread(new Runnable() {
			public void run() {
				CommonResultSet rs = null;
				try {
					rs = buildData();
				} catch (Exception e) {
					Log.e(TAG, String.valueOf(e));
				}
				final CommonResultSet results = rs;
				handler.post(new Runnable() {
					public void run() {
						// For example, calling getData twice numbers the loads 1 and 2; if load 1
						// finishes after the second call, 1 != 2 and its rows are thrown away.
						if (load != loadCount || isFinishing()) {
							return;
						}
						if (results == null) {
							errorGetData();
							return;
						}
						RowAdapter adapter = (RowAdapter) getListAdapter();
						adapter.addAll(results.getResults());
						afterGetData(adapter, results);
					}
				});
			}
		}).start();
	}

	protected void clearRowAdapter() {
		// Raising the count before clearing stops any load still running from refilling the
		// emptied list.
		loadCount++;
		((RowAdapter) getListAdapter()).clear();
	}

	protected Object getItemObject(int position) {
		return getListAdapter().getItem(position);
	}

	public class RowAdapter extends ArrayAdapter<Object> {
		private final int rowLayoutId;

		public RowAdapter(Context context, int rowLayoutId, List rows) {
			super(context, rowLayoutId, rows);
			this.rowLayoutId = rowLayoutId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is handed to buildRow, which therefore has to reset every field
			// it shows.
			View v = convertView != null ? convertView : View.inflate(getContext(), rowLayoutId, null);
			return buildRow(getItem(position), position, v, parent);
		}
	}
}
