package com.allavel.user.message;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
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

public class UserMessageListActivity extends CommonListActivity {
	private static String TAG = "UserMessageListActivity";
	private UserMessageListActivity context = this;
	private boolean isHasError = false;
	
	@Override
	protected void onResume() {
		if ((getListAdapter() == null) || (getListAdapter().getCount() == 0)) {
			// 查询最新数据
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
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
		findViewById(R.id.pbstatus).setVisibility(View.VISIBLE);
		TextView emptyStatusView = (TextView) findViewById(R.id.retrieving);
		if (emptyStatusView != null)
			emptyStatusView.setText(context.getString(R.string.getdata));
		findViewById(R.id.moreData).setVisibility(View.GONE);
		findViewById(R.id.layoutlist).setVisibility(View.GONE);
	}
	@Override
	protected void afterGetData(BaseAdapter ba, CommonResultSet ars) {
		if (ars != null) {
			if(isHasError){
				findViewById(R.id.loading).setVisibility(View.VISIBLE);
				findViewById(R.id.pbstatus).setVisibility(View.VISIBLE);
				findViewById(R.id.pbstatus).setVisibility(View.GONE);
				TextView retrieving = (TextView) findViewById(R.id.retrieving);
				if (retrieving != null)
					retrieving.setText(getString(R.string.network_problem));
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
		List list = getMessageCount();
		results.setResults(list);
		return results;
	}
	
	private List getMessageCount() {
		isHasError=false;
		List result = new ArrayList();
		UserService userService = UserService.getInstance();
		String username = userService.getUsername();
		String mymessage_receive = BaseInterfaceConstants.MYMESSAGE_RECEIVE;
		try {
			String encodedUsername = URLEncoder.encode(username, "GBK");
			
			/*优先传递本地数据库中最后一条type=1的系统消息ID给服务器，
			 * 如果没有则使用sp中保存的最新系统消息ID*/
			String lastmessageid="0";
			UserMessageSqlLiteHelper userMessageSqlLiteHelper=new UserMessageSqlLiteHelper(context);
			String sql = "select * from user_message t where t.TYPE=1 order by t.id desc";
			List<UserMessage> list = userMessageSqlLiteHelper.query(sql, new String[]{});
			if(list!=null && list.size()>0){
				UserMessage um = list.get(0);
				lastmessageid=um.getId()+"";
			}
			if(lastmessageid.equals("0")){
				SharedPreferences settings = context.getSharedPreferences("USER_MESSAGE_SHAREDPREFERENCES", Context.MODE_PRIVATE);
				lastmessageid=settings.getString("LAST_BROADCAST_MESSAGE_ID", "0");
			}
			
			String data = "{\"action\":\"receive\",\"fromuser\":\"" + encodedUsername
					+ "\",\"sysmessageid\":\""+lastmessageid+"\"}";
			Log.v(TAG, "request:"+data);
			
			data = UserInfoCrypto.encrypt(data);
			String res = KSHttpClient.getStringFromPost(mymessage_receive, data);
			res = UserInfoCrypto.decrypt(res);
			
			Log.v(TAG, "response:"+res);
			
			if (res != null && res.trim().length() > 0) {
				JSONArray array = new JSONArray(res);
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject arrayobj = array.getJSONObject(i);
						int unreadMessageCount = arrayobj.getInt("unreadMessageCount");
						int messageCount = arrayobj.getInt("messageCount");
						int type = arrayobj.getInt("type");
						String fromUser = arrayobj.getString("fromUser");

						try {
							fromUser = URLDecoder.decode(fromUser, "GBK");
							
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						MessageCount mc = new MessageCount();
						mc.setFromUser(fromUser);
						mc.setMessageCount(messageCount);
						mc.setType(type);
						mc.setUnreadMessageCount(unreadMessageCount);
						
						result.add(mc);
					}
				}
			}
		} catch (Exception e) {
			isHasError=true;
			e.printStackTrace();
		}
		
		return result;
	}
	/*
	 * 事件监听
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		MessageCount messageCount = (MessageCount)getItemObject(position);	
		
		//更新未读消息个数
		
		((RowAdapter) getListAdapter()).remove(messageCount);
		
		messageCount.setUnreadMessageCount(0);
		((RowAdapter) getListAdapter()).insert(messageCount, position);
		((RowAdapter) getListAdapter()).notifyDataSetInvalidated();
		
		Log.v(TAG, "request:"+messageCount.getFromUser());
		Intent intent = new Intent();
		intent.setClass(context, UserMessageDetailActivity.class);
		intent.putExtra("type", messageCount.getType()+"");
		intent.putExtra("fromUser", messageCount.getFromUser());
		
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagelist);
		initList(context, new ArrayList(), R.layout.messagelistrow, false, 2);
		
		//清空系统公共消息IDS，下次收取重新记录
		SharedPreferences settings = context.getSharedPreferences("USER_MESSAGE_SHAREDPREFERENCES",Context.MODE_PRIVATE);        
        SharedPreferences.Editor editor = settings.edit();        
        editor.putString("BROADCAST_MESSAGE_IDS", "");  
        editor.putString("INBOX_MESSAGE_COUNT", "0");  
        editor.commit(); 
		
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				MessageCount aMessageCount = (MessageCount) getItemObject(position);
				Dialog dialog = addFriends(aMessageCount);
				dialog.show();
				return true;
			}
		});
		
		TextView title_msg = (TextView)findViewById(R.id.title_msg);
		if(title_msg!=null){
			title_msg.setText("我的消息");
		}
		Button logout_back_button = (Button)findViewById(R.id.logout_back_button);
		if(logout_back_button!=null){			
			logout_back_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}
		Button moreDataButton = (Button)findViewById(R.id.moreData);
		if(moreDataButton!=null){			
			moreDataButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// 手动查询数据
					getData();					
				}
			});		
		}		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.messagelistmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.friends) {
			return super.onOptionsItemSelected(item);
		}
		startActivity(new Intent(context, UserFriendListActivity.class));
		return true;
	}

	protected Dialog addFriends(final MessageCount aMessageCount) {
		return new AlertDialog.Builder(this)
        .setTitle(getString(R.string.app_name))
        .setItems(R.array.add_mymessage_friend_arr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                	Asynchronous asynchronous=new Asynchronous(context);
                	asynchronous.setLoadingMsg("好友添加中,请稍等...");
                	asynchronous.asyncProcess(new AsyncProcess(){
    					@Override
    					public int process(Context c, Map<String, Object> inputparameter) {
    						UserMessageService userMessageService = UserMessageService.getInstance();
    						String res = userMessageService.addFriends(aMessageCount.getFromUser(), c);  
    						setCallbackParameter("res", res);
    						return 0;
    					}
                	});
                	asynchronous.asyncCallback(new AsyncCallback(){
    					@Override
    					public void callback(Context c,
    							Map<String, Object> outputparameter,
    							Message m) {
    						String res = (String)outputparameter.get("res");
    						if(res!=null && res.trim().equals("ok")){
    							Toast.makeText(context, "好友添加成功", Toast.LENGTH_SHORT).show();
    						}else{
    							Toast.makeText(context, "好友添加失败", Toast.LENGTH_SHORT).show();
    						}
    					}
                	});
                	asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){
						@Override
						public void handle(Context c, Exception e, Message m) {
							Toast.makeText(context, "好友添加失败", Toast.LENGTH_SHORT).show();
						}
                	});
                	asynchronous.start();
                	
                }

            }
        })
        .create();
	}
	
	@Override
	protected View buildRow(Object rowObj, int position, View v,
			ViewGroup parent) {
	    MessageCount aMessageCount = (MessageCount) rowObj;
	    if (aMessageCount != null) {
	    	TextView fromusername =  (TextView) v.findViewById(R.id.fromusername);
	    	TextView msgcount =  (TextView) v.findViewById(R.id.msgcount);
	    	if(fromusername!=null){
	    		fromusername.setText(aMessageCount.getFromUser());
	    	}
	    	if(msgcount!=null){
	    		msgcount.setText("("+aMessageCount.getUnreadMessageCount()+"/"+aMessageCount.getMessageCount()+")");
	    	}	    	
	    }
	    return v;
	}
	
	private class MessageCount {
		private String fromUser;
		private int messageCount;
		private int type;
		private int unreadMessageCount;
		
		public int getUnreadMessageCount() {
			return unreadMessageCount;
		}
		public void setUnreadMessageCount(int unreadMessageCount) {
			this.unreadMessageCount = unreadMessageCount;
		}
		public String getFromUser() {
			return fromUser;
		}
		public void setFromUser(String fromUser) {
			this.fromUser = fromUser;
		}
		public int getMessageCount() {
			return messageCount;
		}
		public void setMessageCount(int messageCount) {
			this.messageCount = messageCount;
		}
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
	}
}
