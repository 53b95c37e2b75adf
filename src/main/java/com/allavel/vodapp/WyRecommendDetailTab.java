/*
 * Shows a user's profile header (avatar, name, add-friend button) above a tab host with one tab
 * that runs WyRecommendDetailActivity for that username. The tab activity gets a Bundle holding a
 * tabCallBack, which it calls after each load to put the reported total into the header's count
 * text. The add-friend button calls UserMessageService in the background when someone is logged
 * in, and otherwise offers a login dialog.
 */
package com.allavel.vodapp;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.common.AsyncImageLoader;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.UserService;
import com.allavel.user.message.UserMessageService;

import java.io.Serializable;
import java.util.Map;

public class WyRecommendDetailTab extends TabActivity {
	private TabHost mTabHost;
	private final String TAG = "WyRecommendDetailTab";
	private AsyncImageLoader asyncImageLoader = null;
	private long vote_videocount = 0;
	/**
	 * Last total passed in by the tab activity through the callback.
	 */
	private long recommend_videocount = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wy_recommend_tab);
		NavigationBar.setup(this);
		asyncImageLoader = AsyncImageLoader.instance();
		final TextView recommendCount  = (TextView)findViewById(R.id.txtrecommendcount);

		String userpic = getIntent().getStringExtra("userpic");
		String username = getIntent().getStringExtra("username");
		
		mTabHost = getTabHost();		
		
		Intent personalityTab = new Intent(this,WyRecommendDetailActivity.class);
		Bundle mBundle = new Bundle(); 
		// Stored under updateview; the detail activity reads this bundle from its callback extra
		// and calls callBack after every load, which rewrites the recommend count text.
		mBundle.putSerializable("updateview", new tabCallBack(){
			@Override
			void callBack(long totalCount) {
				recommend_videocount = totalCount;
				if(recommendCount!=null)
				recommendCount.setText("已点评"+totalCount+"部视频");
			}
		});
		// Only one tab is created; it requests actiontype 0 for the given username.
		createTab(getString(R.string.recommend_videos),
				  personalityTab
				  .putExtra("actiontype", 0)
				  .putExtra("username", username)
				  .putExtra("callback", mBundle));
		
		final ImageView imgUserPic = (ImageView) findViewById(R.id.userpic);
		if (imgUserPic != null) {
			imgUserPic.setImageResource(R.drawable.default_user);
			imgUserPic.setTag(userpic);
			Bitmap cachedImage = asyncImageLoader.loadBitmap(userpic,
					new AsyncImageLoader.ImageCallback1() {
		
						public void imageLoaded(Bitmap imageBitmap,
								String imageUrl) {
							imgUserPic.setImageBitmap(imageBitmap);
						}
					}, false,20);
			// On a cache miss the default picture stays until imageLoaded sets the fetched bitmap
			// directly on imgUserPic.
			if (cachedImage != null) {
				imgUserPic.setImageBitmap(cachedImage);
			} else {
				imgUserPic.setImageResource(R.drawable.default_user);
			}
		
		}
		
		TextView txtUserName = (TextView) findViewById(R.id.txtusername);
		if (txtUserName != null)
			txtUserName.setText(username);
		
		Button btnAddFriend = (Button)findViewById(R.id.btnaddFriend);
		if (btnAddFriend != null) {
			UserService userService = UserService.getInstance();
			String userName = userService.getUsername();
			// Hidden when the profile belongs to the logged-in user; when nobody is logged in it
			// stays visible.
			if (userName!=null && userName.equals(username)) {
				btnAddFriend.setVisibility(View.GONE);
			} else {
				btnAddFriend.setVisibility(View.VISIBLE);
			}
			btnAddFriend.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					UserService userService = UserService.getInstance();
					String userName = userService.getUsername();
					// Login is checked again at click time, because the state read in onCreate may
					// be out of date.
					if (userName != null && userName.trim().length() != 0) {
						Asynchronous asynchronous = new Asynchronous(WyRecommendDetailTab.this);
						asynchronous.setLoadingMsg("正在添加好友,请稍等...");
						asynchronous.asyncProcess(new AsyncProcess() {
							public int process(Context context,
									Map<String, Object> inputparameter)
									throws Exception {
								String res = UserMessageService.getInstance().addFriends(username, context);
								// A null or blank reply becomes "", so the callback's trim never
								// runs on null.
								if(res == null || res.trim().length() == 0) {
									res = "";
								}
								setCallbackParameter("result", res);
								return 0;
							}
						});

						asynchronous.asyncCallback(new AsyncCallback() {
							public void callback(Context context,
												 Map<String, Object> outputparameter, Message message) {
								// Only "ok", ignoring case and surrounding whitespace, counts as
								// success; any other reply or an exception shows the failure
								// toast.
								if("ok".equalsIgnoreCase(((String)outputparameter.get("result")).trim())) {
									Toast.makeText(WyRecommendDetailTab.this, "成功添加好友", Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(WyRecommendDetailTab.this, "添加好友失败", Toast.LENGTH_SHORT).show();
								}
							}
						});

						asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){
                            public void handle(Context _context,Exception e,Message message)
                            {
                                Toast.makeText(WyRecommendDetailTab.this, "添加好友失败", Toast.LENGTH_SHORT).show();
                            }
                        });

						asynchronous.start();
					} else {
						// Not logged in: OK starts UserService.login, and Cancel just closes the
						// dialog.
						AlertDialog dlg = new AlertDialog.Builder(
                                WyRecommendDetailTab.this)
                                .setTitle(
                                        getString(R.string.not_login_str))
                                .setPositiveButton(
                                        R.string.alert_dialog_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                // 去登录
                                                UserService userService = UserService
                                                        .getInstance();
                                                userService.login(WyRecommendDetailTab.this);
                                            }
                                        })
                                .setNegativeButton(
                                        R.string.alert_dialog_cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                // 取消登陆
                                            }
                                        }).create();
                        dlg.show();
					}
				}
			});
		}
	}
	
	private void createTab(String tabLabel, Intent content) {
		// The label is used both as the tab spec's tag and as its indicator text.
		mTabHost.addTab(mTabHost.newTabSpec(tabLabel)
				.setIndicator(createTabView(tabLabel)).setContent(content));
	}

	private View createTabView(String text) {
		View view = LayoutInflater.from(this).inflate(R.layout.tab_indicator,
				null);
		TextView tv = (TextView) view.findViewById(R.id.tv_tab);
		tv.setText(text);
		return view;
	}
	
	
	/**
	 * Abstract and Serializable so an anonymous subclass can be placed in a Bundle and passed to
	 * the tab activity through its intent.
	 */
	public abstract class tabCallBack implements Serializable {
		abstract void callBack(long totalCount);
	}
}
