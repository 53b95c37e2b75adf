/*
 * Shows the conversation with one other user as a list of message bubbles and lets the current
 * user reply, delete messages, or add the sender as a friend. A background thread started by
 * getData fetches the messages and posts them to myViewUpdateHandler, which fills the
 * MessageAdapter and switches between the loading view and the list. Reply, delete and add-friend
 * each build an Asynchronous job: process does the service call and stores its result with
 * setCallbackParameter, and callback reads it back under the same key. Long-pressing a row stores
 * that row's message in longClickUserMessage, which the dialog actions then read.
 */
package com.allavel.user.message;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.Log;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.UserService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The activity's state comes from the launching Intent ("fromUser" and "type") and from
 * UserService for the current user name. The views it looks up must all exist in the messagedetail
 * layout, because most lookups are not null-checked.
 */
public class UserMessageDetailActivity extends ListActivity {
	   
	  private final String TAG = "UserMessageDetailActivity";
	  private String type;//消息类型
	  private String fromuser; //发信人
      private String currentUser;//当前用户
      private UserMessageDetailActivity context = this;
      private volatile long validDataThreadId = -1;
      
      private final static int MSG_MENU = Menu.FIRST;	 
      private final static int MSG_MENU2 = Menu.FIRST + 1;
      
      private UserMessage longClickUserMessage;
      private List messages = null;
      
      private final int MSG_LIST            =  1; //获取一页数据
      private final int MSG_REFRESH_LIST    =  0; //刷新第一页数据
      private final int MSG_NETWORK_PROBLEM =  2; 
      /**
       * The Handler is created when the activity is constructed, so handleMessage runs on that
       * thread and may touch views. msg.obj holds the fetched list only for the two list cases.
       */
      Handler myViewUpdateHandler = new Handler(){
              @SuppressWarnings("unchecked")
              public void handleMessage(Message msg) {
              	// The adapter set in onCreate is a MessageAdapter, so this cast holds as long as
              	// setListAdapter is not called with another type.
              	MessageAdapter adapter = (MessageAdapter) getListAdapter();
              	List<UserMessage> messages = (List<UserMessage>) msg.obj;              	
                  switch(msg.what){
                      // There is no break here on purpose: a refresh empties the adapter and then
                      // falls into MSG_LIST to append the new page, while a plain MSG_LIST only
                      // appends.
                      case MSG_REFRESH_LIST:
                          adapter.clear();
                      case MSG_LIST:{ 
                      	        	    
                         findViewById(R.id.loading).setVisibility(View.GONE);//隐藏进度条
                         findViewById(R.id.msgLayout).setVisibility(View.VISIBLE);//显示消息列表
                         
                         // Items are appended from the end of the fetched list backwards. For
                         // example, a fetched list [A, B, C] is added as C, B, A, so the list
                         // shows the reverse of the service order.
                         for (int i=messages.size() - 1 ; i >= 0;i--) {
                        	UserMessage userMessage = messages.get(i);
                            adapter.add(userMessage);                            
                         }
                      }                          
                         break;
                      // A failed fetch leaves the list hidden and shows the more-data button,
                      // whose click calls getData(true) to try again with a refresh.
                      case MSG_NETWORK_PROBLEM:{
                       	   //无法检索网络，提示用户并显示更多按钮
                          TextView emptyStatusView = (TextView)findViewById(R.id.retrieving);
                          if(emptyStatusView != null)
                          emptyStatusView.setText(context.getString(R.string.network_problem));
                                                    
                          findViewById(R.id.pbstatus).setVisibility(View.GONE);//隐藏进度条
                          findViewById(R.id.moreData).setVisibility(View.VISIBLE);//显示更多
                      }      
                         break;
                  }
                  ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
                  // The adapter is already notified above, whatever the message type, so the list
                  // redraws even when only the status views changed.
                  super.handleMessage(msg);
              }
      };
      
      /**
       * Maps a message id to the "id_type" string that the delete service takes. Entries are added
       * in getView as rows are bound and are never removed in this class, so deleteAll acts on
       * every row drawn since the activity started.
       */
      private Map<String, String> allMsgIdsMap = new HashMap<String, String>();
      
      /**
       * Reads the Intent extras, sets up the title and buttons, and installs an empty
       * MessageAdapter. It does not fetch any data; onResume starts the first fetch.
       */
      @Override
      protected void onCreate(Bundle savedInstanceState) {
             super.onCreate(savedInstanceState);
             
             setContentView(R.layout.messagedetail);
             // fromuser is the conversation partner. It is both the title and the recipient of
             // replies, and getData passes it to the service to select the messages.
             fromuser = getIntent().getStringExtra("fromUser");
             type = getIntent().getStringExtra("type");
              messages = new ArrayList();
   
             // 取得当前用户信息
             UserService userService = UserService.getInstance();
             // currentUser decides which bubbles count as own messages in getView, and which
             // dialog a long press opens.
             currentUser = userService.getUsername();             
             
             TextView title_msg = (TextView)findViewById(R.id.title_msg);
             if (title_msg != null) {
                 title_msg.setText(fromuser);
             }
    
         //返回按钮
         Button logout_back_button = (Button)findViewById(R.id.logout_back_button);
         if(logout_back_button != null){
             logout_back_button.setOnClickListener(new View.OnClickListener() {                 
                 public void onClick(View view) {
                     UserMessageDetailActivity.this.finish();
                 }                 
             });
          } 
             
          Button send_button = (Button)findViewById(R.id.send_button);
          send_button.setOnClickListener(new Button.OnClickListener(){
          	     @Override
          	     public void onClick(View view) {
                     EditText sendcontentEditText = (EditText)findViewById(R.id.sendcontent);                         
                     //检测当前用户是否已经登录
                     if(("").equals(currentUser) || currentUser == null) {
                         // If the user name was empty or null when the activity was created, it is
                         // read again here, so a login that happened after onCreate is used for
                         // the reply.
                         UserService userService = UserService.getInstance();
                         currentUser = userService.getUsername();
                     }
                    
                     // The text is sent as it is, with no check; an empty field still goes to
                     // replyMsg.
                     String sendcontent = sendcontentEditText.getText().toString();
                                         
                     replyMsg(currentUser, fromuser, sendcontent,type, context);

          	   }
          });
                
          // The backing ArrayList is shared with MessageAdapter.items, so the adapter's add and
          // clear calls change the same list that getView indexes.
          setListAdapter(new MessageAdapter(this, R.layout.messagedetailrow,
                new ArrayList()));
                
          // The more-data button only becomes visible after a network failure, and pressing it
          // reloads the list from scratch.
          Button btnMore = (Button)findViewById(R.id.moreData);
          if(btnMore != null){
                btnMore.setOnClickListener(new View.OnClickListener() {                 
                  public void onClick(View view) {
                      getData(true);
                 }                 
              });
          }  

      }
      
      /**
       * A fetch starts only when the list is empty, so returning to an activity that already shows
       * messages does not reload them. Because the list is empty, the non-refresh MSG_LIST path
       * appends to an empty adapter.
       */
      @Override
      protected void onResume() {
      	if((getListAdapter() == null || getListAdapter().getCount() == 0))
              getData(false);//读取第一页消息
          super.onResume();
          
          MobclickAgentWrapper.onResume(this);
      }
   
      /**
       * The lock covers only the view setup and starting the thread. Fetches from two calls can
       * still run at the same time; only the one started last posts its result.
       */
      protected synchronized void getData(boolean isRefresh){
          // The list is hidden and the spinner shown before the thread starts. Only
          // myViewUpdateHandler shows them again, so if the result is never sent the loading view
          // stays up.
          findViewById(R.id.moreData).setVisibility(View.GONE);
          
          findViewById(R.id.msgLayout).setVisibility(View.GONE);//隐藏消息列表
          findViewById(R.id.loading).setVisibility(View.VISIBLE);//显示进度条
          findViewById(R.id.pbstatus).setVisibility(View.VISIBLE);//显示进度条
          TextView loadingView = (TextView)findViewById(R.id.retrieving); 
          loadingView.setText(getString(R.string.getdata));
   
              
          Thread t = new Thread(){
              @Override
              public void run() {
                  // The Message is obtained for myViewUpdateHandler up front, so the success and
                  // failure paths fill the same object.
                  Message m = Message.obtain(myViewUpdateHandler);
                  try{                  
                     //读取消息
                     UserMessageService userMessageService = UserMessageService.getInstance();
                     //获取消息列表
                     List<UserMessage> messages = userMessageService.getMessage(fromuser, Integer.parseInt(type), context);                                        
                      
                     // isRefresh picks MSG_REFRESH_LIST, which clears the adapter before adding,
                     // instead of MSG_LIST, which appends.
                     if(isRefresh) 
                           m.what = MSG_REFRESH_LIST;
                      else
                           m.what = MSG_LIST;
                     m.obj = messages;
                  }catch (Exception e) {
                      // Any exception lands here. That includes Integer.parseInt failing on a null
                      // or non-numeric type extra, which then shows the network-problem state.
                      m.what = MSG_NETWORK_PROBLEM;
                  } 
                  // One message is sent per fetch, unless a later getData has started another. On
                  // failure obj stays null, and the MSG_NETWORK_PROBLEM case does not read it.
                  if (getId() == validDataThreadId)
                      m.sendToTarget();
                }
            };
            
            // The id is recorded before start(), so the new thread's check against
            // validDataThreadId already sees its own id and makes any earlier fetch drop its
            // result.
            validDataThreadId = t.getId();
            Log.v(TAG, "Change DataThreadId to "+validDataThreadId);
           
            t.start();
      }
      
      /**
       * Builds the long-press menu for the user's own messages from R.array.mymessage_menu22. Only
       * item 0 is handled and it calls deleteOne; any other index does nothing.
       */
      protected Dialog ownMessageDialog() {

          Dialog dialog = null;
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(this.getString(R.string.app_name));
          builder.setItems(R.array.mymessage_menu22,
              new android.content.DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                      // which is the position of the tapped entry in the array resource.
                      switch (which) {
                          case 0:{
                        	  if(longClickUserMessage != null) {
                                  deleteOne();

                        	  }
                           }
                           break;

                      }
                  }

              });
          dialog = builder.create();
          return dialog;

      }
      
      /**
       * Deletes every message id collected in allMsgIdsMap in one service call. On success it
       * removes the same ids from local storage, opens UserMessageListActivity and finishes this
       * activity.
       */
      private void deleteAll(){
    	  // An empty map returns at once, so no loading dialog or request happens when no row has
    	  // been drawn.
    	  if (allMsgIdsMap == null || allMsgIdsMap.size() == 0) {
    		  return;
    	  }
          Asynchronous asynchronous = new Asynchronous(context);
          asynchronous.setLoadingMsg("删除中,请稍等...");
          asynchronous.asyncProcess(new AsyncProcess() {
              public int process(Context c, Map<String, Object> inputparameter) {
                  Set keySet = allMsgIdsMap.keySet();
               //用Iterator遍历
                  Iterator iter = keySet.iterator();
                  // The map values are joined with a trailing ";" each. For example, values "7_1"
                  // and "9_1" give "7_1;9_1;". The order follows HashMap iteration, which is not
                  // the display order.
                  String deleteids = "";
                  while (iter.hasNext()) {
                      String key = (String)iter.next();
                      String value = allMsgIdsMap.get(key);  
                      deleteids = deleteids+value+";";
                  }
                  
            	  UserMessageService userMessageService = UserMessageService.getInstance();
            	  // The service returns the ids that were deleted. The callback only treats a
            	  // non-empty list as success.
            	  List<String> successList = userMessageService.deleteMessage(c, deleteids);
                  
            	  setCallbackParameter("successList", successList);
                  return 0;            	  
              }
          });
          asynchronous.asyncCallback(new AsyncCallback() {
              public void callback(Context c, Map<String, Object> outputparameter, Message m) {
                  List<String> successList = (List<String>)outputparameter.get("successList");
                  // Local deletion gets the returned ids joined with "," and then "0" added. For
                  // example, ["7", "9"] gives "7,9,0", so even a single id gives a string like
                  // "7,0".
                  if (successList.size() > 0) {
              	        String mid="";
              		    for(String id : successList) {
              		    	mid = mid+id+",";
              		    }
                    	UserMessageService userMessageService = UserMessageService.getInstance();
                        userMessageService.deleteMessageSqlLite(c, mid + "0");
                           
                           
                        // After a full delete there is nothing left to show, so the screen
                        // switches to the message list and this activity is finished.
                        Intent intent = new Intent();
                        intent.setClass(context, UserMessageListActivity.class);
                        startActivity(intent);
                            
                        UserMessageDetailActivity.this.finish();      
                  } else {
         	           Toast.makeText(context, "消息删除失败", Toast.LENGTH_SHORT).show();
                  }
              }
          });
          asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
              public void handle(Context c, Exception e, Message m) {
                  Toast.makeText(context, "消息删除失败", Toast.LENGTH_SHORT).show();
              }
          });
          asynchronous.start(); 
      }
      
      //删除单条消息
      private void deleteOne(){
    	  // Returns early when no message was long-pressed. process checks the field again because
    	  // the field can change before the job runs.
    	  if(longClickUserMessage == null) {
    		  return;
    	  }
          Asynchronous asynchronous = new Asynchronous(context);
          asynchronous.setLoadingMsg("删除中,请稍等...");
          asynchronous.asyncProcess(new AsyncProcess() {
              public int process(Context c, Map<String, Object> inputparameter) {
            	  //检测longClickUserMessage是否存在
            	  if(longClickUserMessage == null) {
            		  // An empty list makes the callback take the failure branch and show the
            		  // failure toast.
            		  setCallbackParameter("successList", new ArrayList<String>());
            	  }else {
            		  // The delete key is the id and type joined by "_". For example, id 42 with
            		  // type 1 gives "42_1", the same form that getView stores in allMsgIdsMap.
            		  String msgid = longClickUserMessage.getId()+"_"+longClickUserMessage.getType();
            		  UserMessageService userMessageService = UserMessageService.getInstance();
            		  List<String> successList = userMessageService.deleteMessage(c, msgid);
            		  setCallbackParameter("successList", successList);
            	  }
                  return 0;
              }
          });
          asynchronous.asyncCallback(new AsyncCallback() {
              public void callback(Context c, Map<String, Object> outputparameter, Message m) {
                  List<String> successList = (List<String>)outputparameter.get("successList");
                  if (successList.size() > 0) {
              	        String mid="";
              		    for(String id : successList) {
              		    	mid = mid+id+",";
              		    }
                    	UserMessageService userMessageService = UserMessageService.getInstance();
                        userMessageService.deleteMessageSqlLite(c, mid + "0");
                        // After a successful single delete the list is reloaded as a refresh, so
                        // the adapter is cleared and refilled from the service instead of removing
                        // one row locally.
                        getData(true);
                  } else {
         	           Toast.makeText(context, "消息删除失败", Toast.LENGTH_SHORT).show();
                  }
                  // The selection is cleared after the callback on both the success and the
                  // failure branch. This does not happen on the exception path.
                  longClickUserMessage = null;
              }
          });
          asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
              public void handle(Context c, Exception e, Message m) {
                  Toast.makeText(context, "消息删除失败", Toast.LENGTH_SHORT).show();
              }
          });
          asynchronous.start();          
      }
      
      /**
       * Builds the long-press menu for messages from the other user from R.array.mymessage_menu11.
       * Index 0 deletes the message and index 1 adds its sender as a friend.
       */
      protected Dialog otherMessageDialog() {

          Dialog dialog = null;
          AlertDialog.Builder builder = new AlertDialog.Builder(context);
          builder.setTitle(this.getString(R.string.app_name));
          builder.setItems(R.array.mymessage_menu11,
              new android.content.DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                      // Index 0 calls deleteOne directly, which does its own null check on
                      // longClickUserMessage. Index 1 is guarded here before calling addFriend.
                      switch (which) {
                          case 0:
                        	  deleteOne();
                          break;
                          case 1:{
                        	  if(longClickUserMessage != null) {
                                  addFriend();

                        	  }
                           }
                           break;
                      }
                  }

              });
          dialog = builder.create();
          return dialog;

      }
      
      /**
       * Sends a friend request for the sender of the long-pressed message and reports the outcome
       * in a toast. Unlike deleteOne, it leaves longClickUserMessage set afterwards.
       */
      private void addFriend(){
    	  if(longClickUserMessage == null) {
    		  return; 
    	  }
          Asynchronous asynchronous = new Asynchronous(context);
          asynchronous.setLoadingMsg("添加中,请稍等...");
          asynchronous.asyncProcess(new AsyncProcess() {
              public int process(Context context, Map<String, Object> inputparameter)
                      throws Exception {

            	  // longClickUserMessage is read when process runs, not when the dialog item was
            	  // tapped, so the value at that moment decides the target.
            	  String res = UserMessageService.getInstance().addFriends(longClickUserMessage.getFromusername(), context);
            	  setCallbackParameter("result", res);
                  return 0;
              }
          });
          asynchronous.asyncCallback(new AsyncCallback() {
              public void callback(Context context, Map<String, Object> outputparameter,
                      Message m) {

                  String result = (String)outputparameter.get("result");
                  // Only a result that equals "ok" after trimming, ignoring case, counts as
                  // success. For example, " OK " succeeds, and any other string shows the failure
                  // toast.
                  if("ok".equalsIgnoreCase(result.trim())){
                      Toast.makeText(context, "添加成功", Toast.LENGTH_SHORT).show();
                  }else
                      Toast.makeText(context, "添加失败", Toast.LENGTH_SHORT).show();
              }
          });
          asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
              public void handle(Context c, Exception e, Message m) {

                  Toast.makeText(context, "添加失败", Toast.LENGTH_SHORT)
                          .show();
              }
          });
          asynchronous.start();          
      }
      
      
      /** 
       * 回复消息
       * @param fromusername
       * @param tousername
       * @param content
       * @param type
       */
      private void replyMsg(String fromusername, String tousername, 
                             String content, String type,  Context context){   
          // The type argument is not used in the request: process always sends mtype "0" and
          // broadcastid "0", with the current user as sender and fromuser as recipient.
          Asynchronous asynchronous = new Asynchronous(context);              
          asynchronous.setLoadingMsg("消息发送中,请稍等...");
          asynchronous.asyncProcess(new AsyncProcess() {
              public int process(Context c, Map<String, Object> inputparameter)
                      throws Exception {
            	  // The parameters of replyMsg are read inside the anonymous AsyncProcess, so they
            	  // are used as they were at call time.
            	  String     broadcastid=  "0";
            	  String     mtype =  "0";
            	  UserMessageService userMessageService = UserMessageService.getInstance();
            	  String result = userMessageService.doReplyMsg(fromusername, tousername, 
                                                             mtype, content, broadcastid, c);
                  setCallbackParameter("result", result);
                  return 0;
              }
          });
          asynchronous.asyncCallback(new AsyncCallback() {
              public void callback(Context c, Map<String, Object> outputparameter, Message m) {
                  String result = (String)outputparameter.get("result");
                  // "ok" and "failed" are matched exactly, with case. Any other string from the
                  // service is shown to the user as the toast text itself.
                  if(result.equals("ok")){
                      Toast.makeText(c, "消息发成功", Toast.LENGTH_SHORT).show();
                      EditText sendcontentEditText = (EditText)findViewById(R.id.sendcontent); 
                      sendcontentEditText.setText("");
                      
                      Button send_button = (Button)findViewById(R.id.send_button);
                      send_button.setText("发送");
                      
                      // A successful send clears the input, resets the send button label and drops
                      // any long-press selection, then refreshes so the new message appears in the
                      // list.
                      longClickUserMessage = null;
                      
                      getData(true);
                  }else if(result.equals("failed")){
                      Toast.makeText(c, "消息发送失败", Toast.LENGTH_SHORT).show();
                  }else{
                      Toast.makeText(c, result, Toast.LENGTH_SHORT).show();
                  }
              }
          });                
          asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
              public void handle(Context c, Exception e, Message m) {
                  Toast.makeText(c, "网络问题,消息发送失败", Toast.LENGTH_SHORT)
                          .show();
              }
          });
          asynchronous.start();
      }
   
    /**
     * The option menu comes from R.menu.messagedetailmenu. Returning true makes it shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.messagedetailmenu, menu);
        return true;
    }

    /**
     * Only the deleteall item is handled here; every other item is passed to the superclass, whose
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {
        case R.id.deleteall:
        	deleteAll();
            result = true;
            break;
            
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
   
      /**
       * Binds each UserMessage to a messagedetailrow view. Messages from currentUser are
       * right-aligned with the own-bubble background, and all others are left-aligned with the
       * other-bubble background.
       */
      private class MessageAdapter extends ArrayAdapter<UserMessage> {
   
          private ArrayList<UserMessage> items;
   
          public MessageAdapter(Context context, int textViewResourceId,
                  ArrayList<UserMessage> items) {
              super(context, textViewResourceId, items);
              this.items = items;
          }
          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
              // Rows are recycled: convertView is reused when present, and a new row is inflated
              // only when it is null.
              View v = convertView;
              UserMessage userMessage = items.get(position);             
          
              LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
              if (v == null) {
                  v = vi.inflate(R.layout.messagedetailrow, null);
              }
              
              // The id-to-key map is filled as a side effect of drawing, so it grows as the user
              // scrolls and a redraw of the same row puts the same entry again.
              allMsgIdsMap.put(userMessage.getId()+"", userMessage.getId()+"_"+userMessage.getType());
              
              LinearLayout layout1 = (LinearLayout)v.findViewById(R.id.layout1);
              if (layout1 != null) {
                  // New layout params are built on each bind, so a recycled row never keeps the
                  // alignment of the message it showed before.
                  RelativeLayout.LayoutParams reParams = new RelativeLayout.LayoutParams(
                          RelativeLayout.LayoutParams.WRAP_CONTENT, //宽
                          RelativeLayout.LayoutParams.WRAP_CONTENT);//高
   
                  // The sender is compared with currentUser by String.equals. If currentUser is
                  // null, every message counts as from the other user.
                  if (userMessage.getFromusername().equals(currentUser)){ // message from own
                      reParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                      reParams.setMargins(0, 0, 5, 0);
                      layout1.setBackgroundResource(R.drawable.ownbox);
                  } else {
                      reParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                      reParams.setMargins(5, 0, 0, 0);   
                      layout1.setBackgroundResource(R.drawable.otherbox);               
                  }
                  layout1.setLayoutParams(reParams);
                  layout1.setTag(userMessage);
                  // The listener reads the message from the view tag, not from the userMessage
                  // variable, so it always acts on the message bound to the row at the time of the
                  // press.
                  layout1.setOnLongClickListener(new View.OnLongClickListener() {
                      public boolean onLongClick(View v) {
                    	  longClickUserMessage = (UserMessage) v.getTag();
                    	  //判断是否是自己的消息
                    	  if (longClickUserMessage.getFromusername().equals(currentUser)) {//自己的消息
                    		  Dialog dialog=ownMessageDialog();
                              dialog.show();
                    	  }else { //他人的消息
                              Dialog dialog=otherMessageDialog();
                              dialog.show();
                    	  }                    	  
                          return true;
                      }});
              } 
              
              TextView txtContent = (TextView)v.findViewById(R.id.txtContent);
              if (txtContent != null) {
                  txtContent.setText(userMessage.getContent());
                  txtContent.setTag(userMessage);
                  // The content text gets the same long-press handling as the bubble around it, so
                  // a press on either opens the same dialog.
                  txtContent.setOnLongClickListener(new View.OnLongClickListener() {
                      public boolean onLongClick(View v) {
                    	  longClickUserMessage=(UserMessage) v.getTag();
                    	  //判断是否是自己的消息
                    	  if (longClickUserMessage.getFromusername().equals(currentUser)) {//自己的消息
                    		  Dialog dialog=ownMessageDialog();
                              dialog.show();
                    	  }else { //他人的消息
                              Dialog dialog=otherMessageDialog();
                              dialog.show();
                    	  }//end if else
                    	  return true;
                  }});
              }
   
              // The time label is aligned to the same side as the bubble, using LinearLayout
              // gravity, since it sits in a LinearLayout.
              TextView txtTime = (TextView)v.findViewById(R.id.txtTime);
              if (txtTime != null) {
                  LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                              LinearLayout.LayoutParams.WRAP_CONTENT,
                              LinearLayout.LayoutParams.WRAP_CONTENT);
                  if (userMessage.getFromusername().equals(currentUser)) { // message from own
                		  layoutParams.gravity = Gravity.RIGHT;
                  }else {
                  	      layoutParams.gravity = Gravity.LEFT;
                  }   
                  //格式化时间
                  SimpleDateFormat sdf1 = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
                  // If the stored date does not match "yyyy-MM-dd HH:mm:ss", the parse throws, the
                  // trace is printed and the label shows an empty string.
                  String time = "";
                  try {
                         Date date = sdf1.parse(userMessage.getDate()); 
                         SimpleDateFormat newSdf1 = new SimpleDateFormat ("MM-dd HH:mm");
                         // The "MM-dd HH:mm" output drops the year and the seconds of the stored
                         // time.
                         time = newSdf1.format(date);
                  } catch (ParseException e) {
                         e.printStackTrace();
                  }
                  
                  // New layout params are set on each bind, so the alignment follows the current
                  // message even in a recycled row.
                  txtTime.setText(time);
                  txtTime.setLayoutParams(layoutParams);
           }
              
          return v;
       }//end getView    
             
           
   }//end MessageAdapter     
}
