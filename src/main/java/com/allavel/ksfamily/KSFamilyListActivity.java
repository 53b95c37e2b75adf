/*
 * onCreate binds a SimpleAdapter to the apps list and starts an Asynchronous. Its process fetches
 * the JSON on a worker thread, and its callback, run on the main thread, turns each entry into a
 * name, description and url map appended to apps. A failure is logged and shown as a toast. Row
 * clicks index apps by position, which matches the adapter's order.
 */
package com.allavel.ksfamily;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.KSHttpClient;
import com.allavel.common.Log;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The vendor's family of apps as the server lists them; a tap opens the app's download link. */
public class KSFamilyListActivity extends ListActivity {

	static String TAG = "KSFamilyListActivity";

	/**
	 * Shared with the SimpleAdapter, which reads it directly; it is changed only on the main
	 * thread, and each change is followed by notifyDataSetChanged.
	 */
	final List<Map<String, String>> apps = new ArrayList<Map<String, String>>();

	/**
	 * Overriding this points the same screen at another list address; the package name is still
	 * appended as a query parameter.
	 */
	protected String getListUrl() {
		return BaseInterfaceConstants.KSFAMILY_URL;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new SimpleAdapter(this, apps, android.R.layout.simple_list_item_2,
				new String[] { "name", "description" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		Asynchronous asynchronous = new Asynchronous(this);
		// Setting a message makes Asynchronous show a progress dialog until the load ends.
		asynchronous.setLoadingMsg("正在加载,请稍等...");
		asynchronous.asyncProcess(new AsyncProcess() {
			public int process(Context context, Map<String, Object> parameters) throws Exception {
				JSONArray list = new JSONObject(KSHttpClient.getStringFromGet(getListUrl()
						+ "?packagename=" + getPackageName())).getJSONArray("apps");
				// The key "result" has to match the one the callback reads.
				setCallbackParameter("result", list);
				return 0;
			}
		});
		asynchronous.asyncCallback(new AsyncCallback() {
			public void callback(Context context, Map<String, Object> parameters, Message msg) {
				JSONArray list = (JSONArray) parameters.get("result");
				for (int i = 0; i < list.length(); i++) {
					JSONObject jo = list.optJSONObject(i);
					Map<String, String> app = new HashMap<String, String>();
					app.put("name", jo.optString("name"));
					app.put("description", jo.optString("description"));
					// optString gives "" for a missing field, so every row map holds all three
					// keys.
					app.put("url", jo.optString("url"));
					apps.add(app);
				}
				((SimpleAdapter) getListAdapter()).notifyDataSetChanged();
			}
		});
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			public void handle(Context context, Exception exception, Message msg) {
				Log.e(TAG, "list failed: " + exception);
				Toast.makeText(context, "网络异常,请稍后再试", Toast.LENGTH_LONG).show();
			}
		});
		asynchronous.start();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apps.get(position).get("url"))));
	}
}
