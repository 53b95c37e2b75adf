/*
 * Shows the signed-in user's friends as a list fetched from a server, and lets the user open a
 * message screen for a friend or delete one. buildData calls getFriends, which posts an encrypted
 * "select" request and parses the decrypted JSON array into UserFriend rows that buildRow draws.
 * The isHasError flag is shared state: getFriends sets it, and afterGetData reads it to choose
 * between the list and a retry view. A long press opens a dialog that deletes the friend in the
 * background and reloads the list when the server replies "ok".
 */
package com.allavel.user.message;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.KSHttpClient;
import com.allavel.common.Log;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.StatisticsUtil;
import com.allavel.common.activity.CommonListActivity;
import com.allavel.common.activity.CommonResultSet;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.UserInfoCrypto;
import com.allavel.user.UserService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserFriendListActivity extends CommonListActivity {
	private static String TAG = "UserFriendListActivity";
	/**
	 * Holds this activity so the anonymous listeners, dialog and async handlers can use it as
	 * their Context.
	 */
	private UserFriendListActivity context = this;
	/**
	 * Reset at the start of each fetch, and set when that fetch throws.
	 */
	private boolean isHasError = false;
	
	@Override
	protected void onResume() {
		//如果没有记录
		if (getListAdapter() == null || getListAdapter().getCount() == 0){
			// Loads only when there is no adapter or it has no rows, so coming back from a message
			// screen keeps the rows already shown.
			getData();
		}
		
		StatisticsUtil.updateCount(this);
		super.onResume();
		MobclickAgentWrapper.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgentWrapper.onPause(this);
	}

	@Override
	protected void beforeGetData() {
		// Shows the loading panel with spinner and text, and hides the retry button and the list
		// until afterGetData picks what to show.
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
		findViewById(R.id.pbstatus).setVisibility(View.VISIBLE);
		TextView emptyStatusView = (TextView)findViewById(R.id.retrieving);
		if (emptyStatusView!=null){
			emptyStatusView.setText(context.getString(R.string.getdata));
		}
		findViewById(R.id.moreData).setVisibility(View.GONE);
		findViewById(R.id.layoutlist).setVisibility(View.GONE);
	}
	
	@Override
	protected void afterGetData(BaseAdapter ba,CommonResultSet ars){
		// A null result set changes nothing, so the loading panel stays up. On error the panel
		// stays, its spinner hides, the text becomes the network-problem message, and the moreData
		// button appears as a retry.
		if (ars!=null){
			if (isHasError){
				findViewById(R.id.loading).setVisibility(View.VISIBLE);
				findViewById(R.id.pbstatus).setVisibility(View.GONE);
				TextView retrieving = (TextView)findViewById(R.id.retrieving);
				if (retrieving!=null){
					retrieving.setText(getString(R.string.network_problem));
				}
				findViewById(R.id.moreData).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.loading).setVisibility(View.GONE);
				findViewById(R.id.moreData).setVisibility(View.GONE);
				findViewById(R.id.layoutlist).setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	protected void errorGetData() {
	}

	@Override
	protected CommonResultSet buildData() {
		CommonResultSet results = new CommonResultSet();
		// getFriends never returns null; at worst the list is empty.
		List list = getFriends();
		results.setResults(list);
		return results;
	}

	private List getFriends() {
		isHasError = false;
		List result = new ArrayList();
		UserService userService = UserService.getInstance();
		String username = userService.getUsername();

		String mymessage_friend = BaseInterfaceConstants.MYMESSAGE_FRIEND;

		try {
			// 查询现有好友列表
			String encodedUsername = URLEncoder.encode(username, "GBK");

			// The username is GBK URL-encoded before it goes into the JSON literal, so a name such
			// as "a b" is sent as "a+b", and quotes become %22 instead of breaking the string.
			String data = "{\"action\":\"select\",\"owner\":\"" + encodedUsername + "\"}";

			Log.v(TAG, "request:" + data);

			// The request is encrypted, and the reply is decrypted with the same UserInfoCrypto
			// before any parsing.
			data = UserInfoCrypto.encrypt(data);

			String res = KSHttpClient.getStringFromPost(mymessage_friend, data);

			res = UserInfoCrypto.decrypt(res);
			Log.v(TAG, "response:" + res);
			// A null or blank reply gives an empty list without setting isHasError, so the screen
			// shows an empty list rather than the retry view.
			if (res != null && res.trim().length() > 0) {
				JSONArray array = new JSONArray(res);
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject arrayobj = array.getJSONObject(i);
						// If "friend" or "createtime" is missing, getString throws into the outer
						// catch; isHasError is set and the rows parsed so far are still returned.
						String friend = arrayobj.getString("friend");
						try {
							// If decoding fails, the row keeps the name as received instead of
							// being dropped.
							friend = URLDecoder.decode(friend, "GBK");
						} catch (UnsupportedEncodingException | IllegalArgumentException e) {
							e.printStackTrace();
						}
						String createtime = arrayobj.getString("createtime");
						UserFriend uf = new UserFriend();
						uf.setCreatetime(createtime);
						uf.setFriend(friend);
						result.add(uf);
					}
					return result;
				}
			}
		} catch (Exception e) {
			// Any encoding, network, decryption or JSON failure lands here, and afterGetData then
			// shows the retry view.
			isHasError=true;
			e.printStackTrace();
			
		}
		return result;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Opens the message detail screen with type "0" and the friend's decoded name as fromUser.
		UserFriend uf = (UserFriend)getItemObject(position);
		Log.v(TAG, "request:" + uf.getFriend());
		
		Intent intent = new Intent();
	  	intent.setClass(context, UserMessageDetailActivity.class);
	  	intent.putExtra("type", "0");
	  	intent.putExtra("fromUser", uf.getFriend());
	  	startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.messagefriendlist);
		// Starting with an empty list lets the empty check in onResume start the first load.
		initList(context,
				new ArrayList(),
				R.layout.messagefriendrow, false, 2);
		
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				// Returning true consumes the long press, so the normal item click does not also
				// open the message screen.
				UserFriend uf = (UserFriend)getItemObject(position);
				Dialog dialog = delFriends(uf);
				dialog.show();

				return true;
			}});
		
		TextView title_msg = (TextView)findViewById(R.id.title_msg);
    	if (title_msg!=null){
    		title_msg.setText("我的好友");
    	}
    	
    	Button logout_back_button = (Button)findViewById(R.id.logout_back_button);
    	if (logout_back_button!=null){
    		logout_back_button.setOnClickListener(new View.OnClickListener(){
    			
    			@Override
    			public void onClick(View view) {
    				finish();
    			}
    		});
    	}
    	
	    Button moreDataButton = (Button)findViewById(R.id.moreData);
	    if (moreDataButton!=null){
	    	moreDataButton.setOnClickListener(new View.OnClickListener(){
	    		@Override
				public void onClick(View view) {
					// Retry button shown by afterGetData after a failed fetch; it runs the whole
					// load again.
					getData();
				}
	    	});
	    }
	    

	}

	/**
	 * Builds the dialog without showing it, and the caller shows it. The items come from an array
	 * resource; only index 0 does anything, and any other choice just closes the dialog.
	 */
	protected Dialog delFriends(final UserFriend uf)
    {
        return new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setItems(R.array.del_mymessage_friend_arr, new DialogInterface.OnClickListener() {
                	@Override
                    public void onClick(DialogInterface dialog, int which) {
                		 if (which==0){//删除好友指定
                			 //先删除，后重新加载
                			 Asynchronous asynchronous = new Asynchronous(context);
                				asynchronous.setLoadingMsg("好友删除中,请稍等...");
                				// The delete request runs inside the AsyncProcess and hands the
                				// server reply to the callback under the key "res".
                				asynchronous.asyncProcess(new AsyncProcess(){
                					@Override
                					public int process(Context c, Map<String, Object> inputparameter) {
                						UserMessageService userMessageService = UserMessageService.getInstance();
                						String res = userMessageService.delFriends(uf.getFriend(),c);
                						setCallbackParameter("res",res);
                						return 0;
                					}});
                				asynchronous.asyncCallback(new AsyncCallback(){
                					@Override
                					public void callback(Context c,
                							Map<String, Object> outputparameter, Message m) {
                						String res = (String)outputparameter.get("res");
                						// Only a reply that trims to exactly "ok" counts as
                						// success: " ok\n" passes, "OK" fails. The rows are
                						// cleared before getData, so the list is rebuilt from the
                						// server's current set.
                						if (res!=null&&res.trim().equals("ok")){
                							Toast.makeText(context, "好友删除成功", Toast.LENGTH_SHORT).show();
                							clearRowAdapter();
                							getData();
                						}else{
                							Toast.makeText(context, "好友删除失败", Toast.LENGTH_SHORT).show();
                						}
                					}});
                				// An exception in the delete shows the same failure toast as a
                				// reply other than "ok".
                				asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){
                					@Override
                					public void handle(Context c, Exception e, Message m) {
                						Toast.makeText(context, "好友删除失败", Toast.LENGTH_SHORT).show();
                					}});
                				// start is called only after the process, callback and exception
                				// handler are all registered.
                				asynchronous.start();
                		 }
                    }
                 }).create();
    }
	
	@Override
	protected View buildRow(Object rowObj, int position, View v, ViewGroup parent) {
		// Fills the row view it is given with the friend name only; createtime is kept but not
		// shown, and a null row leaves the view as it was.
		UserFriend uf = (UserFriend)rowObj;
		if (uf!=null){
			TextView friendsname = (TextView)v.findViewById(R.id.friendsname);
			if (friendsname!=null){
				friendsname.setText(uf.getFriend());
			}
		}
		
		
		return v;
	}
	
	/**
	 * Holds one parsed entry: the decoded friend name and the createtime string as received.
	 */
	private class UserFriend{
		private String friend;
		private String createtime;
		public String getFriend() {
			return friend;
		}
		public void setFriend(String friend) {
			this.friend = friend;
		}
		public String getCreatetime() {
			return createtime;
		}
		public void setCreatetime(String createtime) {
			this.createtime = createtime;
		}
	}
}
