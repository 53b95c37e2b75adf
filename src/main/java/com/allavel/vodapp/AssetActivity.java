/*
 * Shows the detail screen for one video asset: it loads the asset and a related parent asset,
 * shows the cover image, and offers watch, download, vote, favorite, recommend, check-in and push
 * actions. Source URLs and vote counts are fetched off the UI thread and delivered as Messages to
 * two Handlers, which relabel the buttons and the rating bar on the main thread. For each asset
 * id, the source last used is kept in shared preferences as "resourceCode,urlType", and the watch
 * and download buttons pick it by default. Download tasks go to a DownloadService that is bound in
 * onCreate and unbound in onDestroy. Nothing in this class calls initData, initUI or getPlayUrl,
 * and the latter two read asset, so initData has to run before them.
 */
package com.allavel.vodapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.CloudShare.PushContent;
import com.allavel.common.AsyncImageLoader;
import com.allavel.common.ConvertUtil;
import com.allavel.common.FavoriteAsset;
import com.allavel.common.HtmlUtil;
import com.allavel.common.KSHttpClient;
import com.allavel.common.Log;
import com.allavel.common.ObtainVideoService;
import com.allavel.common.PlayUrl;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.RecommendAsset4Wy;
import com.allavel.common.SiteConfigs;
import com.allavel.common.SiteUrls;
import com.allavel.common.SiteUrls.SiteUrl;
import com.allavel.common.SiteViewUrl;
import com.allavel.common.StringUtil;
import com.allavel.common.SystemConfigs;
import com.allavel.common.VideoAsset;
import com.allavel.common.VideoAssetMap;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.common.entity.DownloadTaskEntity;
import com.allavel.common.entity.VideoDetailInfo;
import com.allavel.common.entity.VideoUrl;
import com.allavel.other.CheckInActivity;
import com.allavel.other.CheckInMethods;
import com.allavel.user.ShareFactory;
import com.allavel.user.ShareObject;
import com.allavel.user.UserService;
import com.allavel.user.favorite.UserFavoriteService;
import com.allavel.user.history.UserHistoryService;
import com.allavel.user.recommend.RecommendService;
import com.allavel.videoplayer.ThirdPartyVideoPlayerActivity;
import com.allavel.videoplayer.VideoPlayerActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetActivity extends Activity {
	/**
	 * Holds this activity so that anonymous listeners, threads and callbacks can pass it where a
	 * Context is needed.
	 */
	private AssetActivity _context;
	/**
	 * Kept so that initData can fall back to the saved assetKey and assetType when there is no
	 * intent.
	 */
	private Bundle savedInstanceStateBundle;
	private String TAG = "AssetActivity";
	/**
	 * Message codes for myViewUpdateHandler.
	 */
	private final int MSG_PLAYURLS = 0;
	private final int MSG_STORAGE_STATUS_ERROR = 1;
	private final int MSG_TOAST = 2;
	/**
	 * Message codes for myVoteUpdateHandler; they reuse the values 0 to 2 of the view codes, which
	 * never clash because each set is sent to its own Handler.
	 */
	private final int MSG_SHOW = 0;//评价查询 类别
	private final int MSG_VOTE = 1;//评价提交 类别
	private final int MSG_ALVOTE = 2;//提交评价 已重复。
	private final int MSG_NETWORK_PROBLEM = 3;//网络原因，无法获取评价
	/**
	 * The asset on screen; initData looks it up in VideoAssetMap from assetKey and assetType.
	 */
	private VideoAsset asset = null;
	/**
	 * Asset whose key is the first "_" segment of asset's key plus "_0"; several methods put asset
	 * here when this is null, so after that it is never null.
	 */
	private VideoAsset parentAsset = null;
	private LocalActivityManager localActivityManager = null;
	private ImageView imageView = null;								// 图片
	public String displayName = "";
	private String assetKey = "";
	private String assetType = "";
	/**
	 * Request code used when starting the built-in player; onActivityResult only forwards to
	 * super, so the result is not acted on.
	 */
	protected final int CONTINUAL_PLAY_REQUEST = 1;					// 连播请求码
	/**
	 * immediatePlay stays INIT until initData reads the intent extra. TRUE makes the next message
	 * handled by myViewUpdateHandler click the watch button once, and every handled message then
	 * leaves it FALSE.
	 */
	protected static int IMMEDIATE_PLAY_INIT = 0;					// 初始化
	protected static int IMMEDIATE_PLAY_TRUE = 1;					// 马上播放
	protected static int IMMEDIATE_PLAY_FALSE = 2;					// 不马上播放
	protected int immediatePlay = IMMEDIATE_PLAY_INIT;

	/**
	 * Set and cleared by mConnection; while it is null, startDownload reports the problem in a
	 * toast instead of queuing a task.
	 */
	private DownloadService downloadService = null;					// DownloadService
	private ServiceConnection mConnection = null;					// 服务连接
	/**
	 * Set by doBindService even when bindService fails, and checked by doUnbindService before
	 * unbinding.
	 */
	private boolean mIsBound = false;								// 标志

	/**
	 * Byte budget, counted in GBK, for the whole recommendation text sent from the share dialog.
	 */
	private int maxSize = 274;	
	/**
	 * Budget left for the user's own words once the fixed "【name】url" text is taken out; it is
	 * recomputed each time the share dialog opens.
	 */
	private int currMaxLength = maxSize;


	/**
	 * Filled by the getPlayUrl thread through newInitialize, then read by the view handler and by
	 * every watch and download listener.
	 */
	SiteUrls siteUrls = new SiteUrls();

	public VideoAsset getAsset() {
		return asset;
	}
	public void setAsset(VideoAsset asset) {
		this.asset = asset;
	}
	Animation showDialog;	
	/**
	 * Lets code on any thread show a toast, because the message is handled by myViewUpdateHandler
	 * on the main thread.
	 */
	private void sendToastMessage(String content) {
		Message message = Message.obtain(myViewUpdateHandler);
		message.what = MSG_TOAST;
		message.obj = content;
		message.sendToTarget();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_context = this;
		
		savedInstanceStateBundle = savedInstanceState;
		
		NavigationBar.setup(this);
		// The LocalActivityManager is created with single set to false and gets the same saved
		// state as this activity.
		setLocalActivityManager(new LocalActivityManager(this, false));	
		getLocalActivityManager().dispatchCreate(savedInstanceState);
		// Gives the rating bar the vote drawable; myVoteUpdateHandler later sets its progress.
		ProgressBar pgb =(ProgressBar)findViewById(R.id.pgbrating);
	    Drawable drb= getResources().getDrawable(R.drawable.voteprogress);
        pgb.setProgressDrawable(drb);
        //提前加载 loading 图片 
        imageView = (ImageView) findViewById(R.id.assetImage);
        if (imageView != null)
			imageView.setImageResource(R.drawable.loading144_80);
        
		// Slides a view down from one of its own heights above into place; it is played on the
		// share dialog's content over 200 ms.
		showDialog = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
		    		Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
		                -1, Animation.RELATIVE_TO_SELF, 0);		
		showDialog.setDuration(200);
		final Button shareBtn = (Button) findViewById(R.id.share_button);	
		if(shareBtn!=null){
			// Opens the recommend dialog only for a logged-in user with a non-blank name;
			// otherwise it offers a login prompt.
			shareBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final UserService userService = UserService.getInstance();
					String userName = userService.getUsername();
					if(userName!=null && userName.trim().length()!=0){
						// A new list each time the dialog opens; weiboCheckboxListener and the OK
						// button share it.
						recommendType = new ArrayList();
						Display display = AssetActivity.this.getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
						final View  diaView = View.inflate(_context, R.layout.recommend_dialog, null);	
						final Dialog dialog = new Dialog(_context,
					    		R.style.dialog);
						dialog.setContentView(diaView);
						final Button Cancel_button = (Button) diaView.findViewById(R.id.recommendpop_Cancel_button);	
						final Button Ok_button = (Button) diaView.findViewById(R.id.recommendpop_Ok_button);	
						if (Cancel_button != null) {
							Cancel_button.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});			
						 } 
						Window window = dialog.getWindow();
					    WindowManager.LayoutParams layoutParams = window.getAttributes();  
					    // The dialog height is fixed at 450 pixels; the y offset below is derived
					    // from it.
					    layoutParams.height=450;
						int[] location = new int[2];
						shareBtn.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
						// This centres the 450-pixel dialog on the share button: buttonFromMiddle is the
						// distance from screen mid-height to a point 30 pixels below the button's
						// top, and halfDialogHeight is half the dialog height. For example, an 800-pixel
						// screen with the button at y=100 gives buttonFromMiddle = 400 - 130 = 270, halfDialogHeight =
						// 225, and y = 225 - 270 = -45.
						int buttonFromMiddle = (int)(display.getHeight()*0.5)-(location[1]+30);
						int halfDialogHeight = (int)(layoutParams.height*0.5);
						int dialogY  = 0; 
						if(buttonFromMiddle!=halfDialogHeight)
						   dialogY = halfDialogHeight-buttonFromMiddle;
					    layoutParams.y  = dialogY;
					    // Anchors the dialog to the right edge; layoutParams.y then moves it
					    // vertically from the centre.
					    window.setGravity(Gravity.RIGHT); // 右侧显示
					    diaView.startAnimation(showDialog);
					    window.setAttributes(layoutParams);  
					    dialog.show();	
					    
						final CheckBox qqweibo_cbox = (CheckBox)diaView.findViewById(R.id.checkin_qqweibo_cbox);	
						final CheckBox sinaweibo_cbox = (CheckBox)diaView.findViewById(R.id.checkin_sinaweibo_cbox);
						final CheckBox kaixinweibo_cbox = (CheckBox)diaView.findViewById(R.id.checkin_kaixinweibo_cbox);

						// All three checkboxes share one listener, and each checkbox's tag holds
						// the integer share type it stands for.
						kaixinweibo_cbox.setOnClickListener(weiboCheckboxListener);
						qqweibo_cbox.setOnClickListener(weiboCheckboxListener);
						sinaweibo_cbox.setOnClickListener(weiboCheckboxListener);						
						//读取选中项
						String value = PreferenceSetting.getSharedPreferences(_context, getString(R.string.recommendtypesfile), "recommendtyps");
						if(null!=value && !"".equals(value)){
							ArrayList<ShareObject> list = UserService.getInstance().getShareList();
							String[] savedTypes = value.split(",");
							for(int i=0;i<savedTypes.length;i++){
								String savedType = savedTypes[i].trim();
								if(null!=savedType){
									final int recommType = Integer.parseInt(savedType);
									for(int j=0;j<list.size();j++){
										if(list.get(j).getSharetype()==recommType){
											recommendType.add(String.valueOf(recommType));		
											// Tags are compared as integers, so each checkbox tag
											// must parse with Integer.parseInt.
											if(recommType== Integer.parseInt(sinaweibo_cbox.getTag().toString()))
											   sinaweibo_cbox.setChecked(true);
											else if(recommType== Integer.parseInt(qqweibo_cbox.getTag().toString()))
											   qqweibo_cbox.setChecked(true);
											else if(recommType== Integer.parseInt(kaixinweibo_cbox.getTag().toString()))
											   kaixinweibo_cbox.setChecked(true);
										}
									}
								}
							}
						}	
				        //Edittext
						final EditText editText = (EditText)diaView.findViewById(R.id.sendrecommendcontent);
						final TextView inputsize = (TextView)diaView.findViewById(R.id.inputSize);
						if(parentAsset==null)
							parentAsset = asset;
						String assetName  = parentAsset.getAssetName();
						// Long names are cut to their first 20 characters so the fixed text takes
						// less of the byte budget.
						if(assetName.length()>20)
							assetName = assetName.substring(0, 20);
						String viewurl = SiteViewUrl.getAssetUrl4W(asset.getAssetType(), asset.getAssetKey(), _context);		
						final String mytext = "【"+assetName+"】"+viewurl;					
						try {
							// The budget left is 274 minus the GBK byte length of the fixed text;
							// if mytext takes 74 bytes, 200 remain. When the encoding is
							// unsupported, the value from the last time the dialog opened stays.
							currMaxLength = maxSize-mytext.getBytes("gbk").length;
						} catch (UnsupportedEncodingException e1) {
						} 
						// Shown as half the bytes, because a Chinese character takes two GBK
						// bytes; 200 bytes display as 100.
						inputsize.setText(String.valueOf((currMaxLength)/2));
						editText.addTextChangedListener (new TextWatcher(){						    
						    public void afterTextChanged (Editable s){						    	
						    	try {
						    	   // The count is rounded up to an even number of bytes before it
						    	   // is halved. With a budget of 200, three Chinese characters and
						    	   // one ASCII letter give 7 bytes, rounded to 8, so (200 - 8) / 2
						    	   // = 96 is shown. When exactly 0 is left, a LengthFilter at the
						    	   // current length blocks further typing.
						    	   int count = s.toString().getBytes("gbk").length;
						    	   if(count%2==1)
						    		   count+=1;
						    	   int length = (currMaxLength-count)/2;
						    	   inputsize.setText(String.valueOf(length));
							       if(length==0){
							    	  editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(s.length())});	
							       } 
							       android.util.Log.v("--------->", "afterTextChanged :"+length);
						    	} catch (UnsupportedEncodingException e) {
								   e.printStackTrace();
								}
						    	     
						    }						   
						    public void beforeTextChanged (CharSequence s, int start, 
						    		int count, int after){		
						    	 
						    }	
						    public void onTextChanged (CharSequence s, int start,
						    		int before, int count){		
						    }
	                    }); 
					    if (Ok_button != null) {
							Ok_button.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									try{		
										// Sharing needs at least one selected share type;
										// otherwise a toast asks the user to choose one.
										if(null!=recommendType && recommendType.size()>0){
											// Saves the selection with a trailing comma, in the
											// format the dialog reads back the next time it opens.
											String value="";	
											for(int i=0;i<recommendType.size();i++){
												value+=recommendType.get(i)+",";
											}
							            	PreferenceSetting.setSharedPreferences(_context,getString(R.string.recommendtypesfile),"recommendtyps",value);							            	
						            		// The content is "推荐：", then the user's trimmed text
						            		// if there is any, then the fixed name-and-URL text.
						            		String content = "推荐：";
											if(!"".equals(editText.getText().toString().trim()))
												content += editText.getText().toString().trim();					
											content +=mytext;
											RecommendAsset4Wy recommendAsset4Wy = new RecommendAsset4Wy(asset,"推荐了 ",parentAsset.getAssetName());
											// The dialog is passed to sync; this listener does not
											// dismiss it itself.
											RecommendService.getInstance().sync(content,recommendType,_context, asset.getBigImageUrl(),recommendAsset4Wy,dialog);
						            	}
										else{
										    Toast.makeText(_context, "请选择同步微博", Toast.LENGTH_SHORT).show();	
										}
									}catch(Exception e){
										e.printStackTrace();
									}
								}
							});
					    }										    
					}else{
						 // A user who is not logged in gets an alert whose OK button starts
						 // UserService.login.
						 new AlertDialog.Builder(AssetActivity.this)
					     .setTitle(AssetActivity.this.getString(R.string.not_login_str))
					     .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					         public void onClick(DialogInterface dialog, int whichButton) {
					        	UserService userService = UserService.getInstance();
					     		userService.login(_context);
					         }
					         
					     })
					     .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					         public void onClick(DialogInterface dialog, int whichButton) {
					
					         }
					     })
					     .create().show();						
					}
				}
			});
		}
		// The connection is created once and reused, so doUnbindService unbinds the same object
		// that was bound.
		if (mConnection == null)
			mConnection = new ServiceConnection() {
				public void onServiceConnected(ComponentName className,
						IBinder service) {
					// Called when the connection with the service has been
					// established; the binder gives access to the service object.
					downloadService = ((DownloadService.DownloadBinder) service)
							.getService();
					Log.v(TAG, "downloadService is connected");
				}

				public void onServiceDisconnected(ComponentName className) {
					// Called when the connection with the service has been
					// unexpectedly lost.
					downloadService = null;
					Log.v(TAG, "downloadService is disconnected");
				}
			};
		
		// Binds at creation, so downloadService is normally set by the time a download is started.
		doBindService();	
	}
	
	 /**
	  * On a new thread, fetches the detail info, rebuilds siteUrls from its URLs (even when they
	  * are null), then sends MSG_PLAYURLS to relabel the buttons and a vote message with the
	  * counts or MSG_NETWORK_PROBLEM. arg1 is 1 when URLs came back and 0 otherwise.
	  */
	 public void getPlayUrl(){
		 new Thread(){
				public void run() {					
					VideoDetailInfo videoDetailInfo = ObtainVideoService.getNewPlayUrls(asset, getApplication());
					ArrayList<PlayUrl> urls = null;
					if(null!=videoDetailInfo){
						urls = videoDetailInfo.getUrls();
					}
					SiteConfigs siteConfigs = SystemConfigs.instance(getApplication()).getSiteConfigs();
					siteUrls.newInitialize(urls, siteConfigs, getApplication()); 
					Message message = Message.obtain(myViewUpdateHandler);
					message.what = MSG_PLAYURLS;
					if(urls!=null)
						message.arg1 = 1; 
					else
						message.arg1 = 0; 
					message.sendToTarget();
					Message m = Message.obtain(myVoteUpdateHandler);
					// Any missing detail or vote field is reported as a network problem, and the
					// rating shows the no-vote text.
					if(null==videoDetailInfo||null==videoDetailInfo.getBadvoter()||null==videoDetailInfo.getGoodvoter()||null==videoDetailInfo.getGoodrate()){
						m.what =MSG_NETWORK_PROBLEM;
					}else{
				   	    // The values are stored as they are; myVoteUpdateHandler parses them
				   	    // through toString.
				   	    Map vote = new HashMap();
				   	    vote.put("goodrate", videoDetailInfo.getGoodrate());
					    vote.put("badvoter", videoDetailInfo.getBadvoter());
					    vote.put("goodvoter", videoDetailInfo.getGoodvoter());
					    m.obj= vote;					
					    m.what =MSG_SHOW;
					}
					m.sendToTarget();
				} 
		  }.start();		
	 }	
	 
	 /**
	  * Built while the activity object is constructed on the main thread, so it handles messages
	  * there and can touch views. For MSG_PLAYURLS it picks a default source, labels the buttons
	  * and enables them according to the number of sources.
	  */
	 Handler myViewUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			Button watchNowButton = (Button)findViewById(R.id.watchnowbutton);
			Button moreWatchNowButton = (Button)findViewById(R.id.morewatchnowbutton);
			ArrayList<SiteUrl> playUrls;
			String watchNowLabel = _context.getString(R.string.watchNowLabel);
			Button downloadNowButton = (Button)findViewById(R.id.downloadnowbutton);
			Button moreDownloadNowButton = (Button)findViewById(R.id.moredownloadnowbutton);
			String downloadNowLabel = _context.getString(R.string.downloadNowLabel);

			switch (msg.what) {
			case MSG_PLAYURLS:
				if (siteUrls != null) {
					// Initialize watch buttons
					// If app is KSVOD4Pad, then use Download Urls despite of its name
					if (getString(R.string.appcode).toLowerCase().contains("ksvod4pad")) {
						playUrls = siteUrls.getDownloadUrls();
					} else {
						playUrls = siteUrls.getPlayUrls();
					}
					//在播放的资源
					String lastPlayResource =
						PreferenceSetting.getSharedPreferences(_context, InterfaceConstants.LASTPLAYASSET, 
							String.valueOf(asset.getAssetId()));
					// LASTPLAYASSET holds "resourceCode,urlType" per asset id, written by the
					// startWatch and startDownload callbacks. With nothing stored, lastPlayParts holds two
					// nulls, equals(null) is false, and parseInt is never reached.
					String lastPlayParts[] = new String[2]; 
					if (lastPlayResource != null) {
						lastPlayParts = lastPlayResource.split(",");
					}
					//找到相同的资源，从后往前找到最合适的连接
					SiteUrl siteUrl = null;
					// Scans from the last URL to the first and stops at the saved resource and URL
					// type. Without a match, the loop ends on index 0, so the first URL becomes
					// the default: with three URLs and no match, i runs 2, 1, 0.
					for (int i = playUrls.size() - 1; i >= 0; i--) {
						siteUrl = playUrls.get(i);
						if (siteUrl.getResouceCode().equals(lastPlayParts[0]) && 
								siteUrl.getUrlType() == Integer.parseInt(lastPlayParts[1])) {
							break;
						}
					}		
					// With no source, both buttons are disabled; with one, only the main button is
					// enabled; with more, the source picker is enabled as well.
					switch (playUrls.size()) {
						case 0:
							watchNowButton.setEnabled(false);					
							moreWatchNowButton.setEnabled(false);
							break;
						case 1:
							//显示选中的资源				
							watchNowLabel = watchNowLabel 
							+ "[" + siteUrl.getDisplayName().substring(0, siteUrl.getDisplayName().indexOf(" "))
							+ "]";
							watchNowButton.setText(watchNowLabel);
							Log.v(TAG,"watchNowLabel is: " + watchNowLabel);
							watchNowButton.setEnabled(true);
							moreWatchNowButton.setEnabled(false);
							break;
						default:
							//显示选中的资源				
							watchNowLabel = watchNowLabel 
							+ "[" + siteUrl.getDisplayName().substring(0, siteUrl.getDisplayName().indexOf(" "))
							+ "]";						
							watchNowButton.setText(watchNowLabel);
							Log.v(TAG,"watchNowLabel is: " + watchNowLabel);
							watchNowButton.setEnabled(true);
							moreWatchNowButton.setText(_context.getString(R.string.moreWatchNowLabel));
							moreWatchNowButton.setEnabled(true);
					}
					//下载的地址
					playUrls = siteUrls.getDownloadUrls();
					lastPlayParts = new String[2]; 
					if (lastPlayResource != null) {
						lastPlayParts = lastPlayResource.split(",");
					}
					siteUrl = null;
					//下载要找到播放的资源的。
					for (int i = playUrls.size() - 1; i >= 0; i--) {
						siteUrl = playUrls.get(i);
						if (siteUrl.getResouceCode().equals(lastPlayParts[0]) && 
								siteUrl.getUrlType() == Integer.parseInt(lastPlayParts[1])) {
							break;
						}
					}						
					switch (playUrls.size()) {
						case 0:
							downloadNowButton.setEnabled(false);					
							moreDownloadNowButton.setEnabled(false);
							break;
						case 1:
							//显示选中的资源				
							downloadNowLabel = downloadNowLabel 
							+ "[" + siteUrl.getDisplayName().substring(0, siteUrl.getDisplayName().indexOf(" "))
							+ "]";
							downloadNowButton.setText(downloadNowLabel);
							downloadNowButton.setEnabled(true);
							moreDownloadNowButton.setEnabled(false);
							break;
						default:
							//显示选中的资源				
							downloadNowLabel = downloadNowLabel 
							+ "[" + siteUrl.getDisplayName().substring(0, siteUrl.getDisplayName().indexOf(" "))
							+ "]";							
							downloadNowButton.setText(downloadNowLabel);					
							downloadNowButton.setEnabled(true);
							moreDownloadNowButton.setText(_context.getString(R.string.moreDownloadNowLabel));
							moreDownloadNowButton.setEnabled(true);
					}					
				}
	            TextView numOfSources = (TextView)findViewById(R.id.numberOfSources);
				// String.replace swaps every "0" in the label for the number of download URLs, so
				// a label holding one "0" and 12 sources shows "12".
				numOfSources.setText(_context.getString(R.string.number_of_sources_label).replace("0", ""+siteUrls.getDownloadUrls().size()));
				break;
			case MSG_STORAGE_STATUS_ERROR:
				Toast.makeText(_context, getString(R.string.msg_storage_state_error), 
						Toast.LENGTH_LONG).show();
				break;
			case MSG_TOAST:
				String toastString = (String)msg.obj;
				Toast.makeText(_context, toastString, Toast.LENGTH_LONG).show();
				break;
			}
			// Whichever message arrives first after initData uses up the immediate-play request;
			// it clicks the watch button only if that button is already enabled.
			super.handleMessage(msg);
			if(immediatePlay==IMMEDIATE_PLAY_TRUE){
				immediatePlay=IMMEDIATE_PLAY_FALSE;
				if(watchNowButton.isEnabled())	
			       watchNowButton.performClick();
			}else{
				immediatePlay=IMMEDIATE_PLAY_FALSE;
			}
		}
	};	
	/**
	 * Share types, as strings, that the user has selected in the open recommend dialog; null until
	 * the share dialog first opens.
	 */
	private List recommendType = null;
	/**
	 * When a box is ticked, it checks that a user name is set and that the tag's share type is in
	 * the user's bound share list, and unticks the box with a toast if either check fails. When a
	 * box is unticked, the type is removed from recommendType.
	 */
	private OnClickListener weiboCheckboxListener = new OnClickListener() {
			public void onClick(View v) {
			    boolean isChecked= ((CheckBox) v).isChecked();
			    final int recommType = Integer.parseInt(((CheckBox) v).getTag().toString());
				if(isChecked){
					final UserService us=UserService.getInstance();
					if(us!=null&&us.getUsername() != null ){
						boolean bound = false;
						ArrayList<ShareObject> list = us.getShareList();
						if(list==null||list.size()==0){
							Toast.makeText(_context, "你没有绑定任何微博", Toast.LENGTH_SHORT).show();
							((CheckBox) v).setChecked(false);
							return;
						}							
						// The type is added once for each matching ShareObject in the list.
						for(int i=0;i<list.size();i++){
							ShareObject shareObject = list.get(i);
							if(shareObject.getSharetype()==recommType){
								recommendType.add(String.valueOf(recommType));	
								bound=true;
							}
						}
						if(!bound){
							Toast.makeText(_context, "你没有绑定该微博", Toast.LENGTH_SHORT).show();	
							((CheckBox) v).setChecked(false);
				    	}
					}else{
						Toast.makeText(AssetActivity.this._context, "请先登录", Toast.LENGTH_SHORT).show();	
						((CheckBox) v).setChecked(false);
					}
				}else{
					// List.remove(Object) takes out only the first equal string.
					recommendType.remove(String.valueOf(recommType));
				}		    
		    }
		};
	
	/**
	 * type "1" and "2" come from the like and dislike buttons, and isshow false means a vote is
	 * being cast. The device id falls back to the current time in milliseconds, and the MAC
	 * address stays empty if the Wi-Fi lookup throws. Any type other than "0" is also shared
	 * through ShareFactory.
	 */
	public void getVote(final String type,final boolean isshow){
        TelephonyManager tm=(TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
        String  deviceId=tm.getDeviceId();  //本机取值
        if(null==deviceId||deviceId.trim().length()==0){
            deviceId= String.valueOf(System.currentTimeMillis());	 
        }
        String mac = "";
        try{
		   WifiManager wifi = (WifiManager)_context.getSystemService(Context.WIFI_SERVICE);
		   WifiInfo info = wifi.getConnectionInfo();
		   mac = info.getMacAddress();
        }catch(Exception e){
        	
        }
	    String OLD_PREFS_NAME = getString(R.string.prefs_name);
	    String NEW_PREFS_NAME = InterfaceConstants.NEW_PREFS_NAME;
        // If the old preferences file exists, every key in it is sent to the history URL, and the
        // file is deleted only when the server answers "ok"; this is tried on each call while the
        // file remains.
        File file = new File("/data/data/" + getPackageName() + "/shared_prefs", 
        		OLD_PREFS_NAME + ".xml");
        //将旧版本的评价数据提交
		if (file.exists()) {
			SharedPreferences settings = getSharedPreferences(OLD_PREFS_NAME, MODE_PRIVATE);
			
			String assetids = "";
			// Keys 12 and 34 give "12,34,", and the trailing comma is cut off below.
			String keys[] = settings.getAll().keySet().toArray(new String[settings.getAll().size()]);
			for (int i = 0; i < keys.length; i++) {
				assetids += keys[i]+",";
			}
			// This drops the trailing comma; with no keys there is none, and assetids stays empty.
			if (assetids.length() > 0) {
				assetids = assetids.substring(0, assetids.length() - 1);
			}
			commitHistoryVote(file, assetids, UserService.getInstance().getUsername(), deviceId, mac);
		}
		// The new preferences map an asset id to "deviceId,mac,username,type" once that asset has
		// been voted on.
		SharedPreferences settings = getSharedPreferences(NEW_PREFS_NAME, MODE_PRIVATE);
		final String assetid = String.valueOf(getAsset().getAssetId());
		String cookValue = settings.getString(assetid, "");
		 
		Log.v("message", "type:" + type + "assetid="+assetid+"cookValue="+cookValue);
		// A repeat vote on an asset already recorded locally gets the already-voted text without
		// any network request.
		if(isshow==false && !"".equals(cookValue)){
		    Message m =Message.obtain(myVoteUpdateHandler);	
			m.what =MSG_ALVOTE;
	        m.sendToTarget();			 					
		}else{
			final String voteUrl=InterfaceConstants.VOTEURL+"&assetid="+assetid+"&assettype="+getAsset().getAssetType()+"&type="+type+
			"&usercode="+UserService.getInstance().getUsername()+"&deviceid=" + deviceId + "&mac=" + mac;
		    Log.v("sentvoteUrl=", voteUrl);
		    final String aDeviceId = deviceId;
		    final String aMac = mac;
		    final String usercode = UserService.getInstance().getUsername();
		    // The vote is stored locally before the request runs, so a later failed request still
		    // counts as voted here.
		    if(isshow == false){
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(String.valueOf(asset.getAssetId()), 
						new StringBuilder(""+deviceId).append(",").append(mac).append(",").
						append(UserService.getInstance().getUsername()).append(",").append(type).toString());
				editor.commit();	
		    }
			// Any failure while fetching or parsing the JSON sends MSG_NETWORK_PROBLEM and stops.
			// On success it sends MSG_SHOW or MSG_VOTE with the three counts plus the request
			// fields.
			new Thread(){
				public void run() {
	                  Map vote = new HashMap();
	          		  Message m = Message.obtain(myVoteUpdateHandler);
					  try {
						JSONObject json = new JSONObject(KSHttpClient.getStringFromGet(voteUrl));
						vote.put("goodrate", json.get("goodrate").toString());
						vote.put("badvoter", json.get("badvoter").toString());
						vote.put("goodvoter",json.get("goodvoter").toString());
						vote.put("type",type);
						vote.put("usercode",usercode);
						vote.put("deviceid",aDeviceId);
						vote.put("mac",aMac);
					  } catch (Exception ex) {
						ex.printStackTrace();
					    m.what =MSG_NETWORK_PROBLEM;
		                m.sendToTarget();
		                return ;
					  } 
					  if(isshow){
						 m.what =MSG_SHOW;
					  }else{
						 m.what =MSG_VOTE;
					  }
					  m.obj =vote;						 
					  m.sendToTarget();					
				 }
			}.start();
			// The verdict text is ",好片" for type "1" and ",烂片" for any other non-zero type; it is
			// shared with 1 as the second argument, where the favorite button passes 2.
			if (!type.equals("0")) {
				String verdict;
				if (type.equals("1"))
					verdict = ",好片";
				else
					verdict = ",烂片";
				if(parentAsset==null)
					parentAsset = asset;
				String viewurl = SiteViewUrl.getAssetUrl4W(parentAsset.getAssetType(), parentAsset.getAssetKey(), _context);				
				String mytext = "评价了  "+parentAsset.getAssetName()+verdict+"! #视频快手分享# "+viewurl;	
				ShareFactory sf = ShareFactory.getInstance();
			    sf.sync(mytext, 1,_context,parentAsset.getSmallPhotoImageUrl());  		
			}
		} 
	}
	
	//提交老版本的评价
	private void commitHistoryVote(final File file, final String assetids, final String usercode, final String deviceid, final String mac){
		final String url = InterfaceConstants.HISTORYVOTEURL ;
    	 
		final NameValuePair[] data = { new NameValuePair("assetids", assetids),
				new NameValuePair("usercode", usercode),	
				new NameValuePair("deviceid", deviceid),
				new NameValuePair("mac", mac)};
		
		new Thread() {
			public void run() {
				HttpClient httpClient = new HttpClient();
				PostMethod postMethod = new PostMethod(url);					
				postMethod.setRequestBody(data);
				try {
					int status = httpClient.executeMethod(postMethod);						 											
					if(status == HttpStatus.SC_OK){
						String str = postMethod.getResponseBodyAsString();
						// Removes CRLF so that a reply of "ok\r\n" still counts as success.
						str = StringUtil.replace(str, "\r\n", "");
						if("ok".equals(str)){
							file.delete();
						}
					}
				} catch (Exception ex) {
				}	
				postMethod.releaseConnection();
			}
		}.start();		
	}
	
	/**
	 * After a storage check, it records history against the parent asset with "2", resolves the
	 * media files on the Asynchronous process step, and queues a DownloadTaskEntity with the bound
	 * service. The callback logs statistics, saves the chosen source and relabels the buttons.
	 */
	public void startDownload(final SiteUrl siteUrl){
		// Check storage
		if(!PreferenceSetting.checkStorage()) {
			Message message = Message.obtain(myViewUpdateHandler);
			message.what = MSG_STORAGE_STATUS_ERROR;
			message.sendToTarget();
		}else {
			// End checking storage
			
			VideoAsset aVideoAsset = parentAsset;
			if (aVideoAsset == null) {
				aVideoAsset = asset;
			}
			long assetIdx = 0L;
			String showtime = "";
			if( asset != null ) {
				assetIdx = asset.getAssetIdX();
				showtime = asset.getShowTime();
			}
    		UserHistoryService userHistoryService = UserHistoryService.getInstance();
    		userHistoryService.recordHistory(aVideoAsset,"android", getString(R.string.appcode), "2", this,assetIdx,showtime);
			Asynchronous asynchronous = new Asynchronous(_context);
			asynchronous.setLoadingMsg("下载视频文件获取中...");
			asynchronous.asyncProcess(new AsyncProcess() {
				public int process(Context _context,Map<String, Object> inputparameter) throws Exception{
					VideoUrl videoUrl = ObtainVideoService.getVideoUrl(siteUrl.url, getApplication(), siteUrl.urlType);

					// When the URL resolves to no media files, a toast is posted and no task is
					// queued.
					if (videoUrl == null || videoUrl.getMediaFileList() == null || videoUrl.getMediaFileList().size() <= 0) {// 如果是空的，就不继续往下走了
						sendToastMessage(getString(R.string.flvcat_exception_parsefail));
						return 0;
					}

					// A null display name is stored as an empty video name.
					String videoName = asset.getDisplayName(getApplication());
					if (videoName == null) {
						videoName = "";
					}

					int videoType = siteUrl.urlType;
					String refererPage = siteUrl.url;
					String fileType = videoUrl.getFiletype();
					long assetId = asset.getAssetId();
					int assetType = ConvertUtil.NVL(asset.getAssetType(), 0);
					long itemId = asset.getItemId();
					long idx = asset.getAssetIdX();
					String showtime = asset.getShowTime();
					if (downloadService != null && refererPage != null) {
						downloadService.initializeDownloadTasks();
						DownloadTaskEntity taskEntity = new DownloadTaskEntity();
						taskEntity.setVideoName(videoName);
						taskEntity.setVideoType(videoType);
						taskEntity.setRefererPage(refererPage);
						taskEntity.setFileType(fileType);
						taskEntity.setAssetId(assetId);
						taskEntity.setAssetType(assetType);
						taskEntity.setItemId(itemId);
						taskEntity.setIdx(idx);
						taskEntity.setShowtime(showtime);
						
						downloadService.startDownload(taskEntity);
						// sendToastMessage is used here because it posts through the handler and
						// works from whichever thread process runs on.
						sendToastMessage("空间:新建下载任务-" + videoName);
					} else {
						if (downloadService == null) {
							Log.v(TAG, "cannot handle intent: downloadService is null.");
							sendToastMessage("downloadService is null.");
						} else { // refererPage is null
							Log.v(TAG, "cannot handle intent: refererPage is null.");
							sendToastMessage("refererPage is null.");
						}
					}
					return 0;
				}});
			asynchronous.asyncCallback(new AsyncCallback() {
				public void callback(Context _context,
						Map<String, Object> outputparameter, Message m) {
					// Statistics use "2" for downloads, where startWatch uses "1".
					HtmlUtil.statistics(asset.getAssetType(),asset.getAssetId(),asset.getItemId(),"android",getString(R.string.appcode),"2",_context);
					// 记录最后使用的资源
					if(!"10".equals(asset.getAssetType())){
					   // Saves "resourceCode,urlType" under the asset id, then MSG_PLAYURLS
					   // relabels the buttons so they show the new default.
					   PreferenceSetting.setSharedPreferences(_context, InterfaceConstants.LASTPLAYASSET, 
							   String.valueOf(asset.getAssetId()), 
							   new StringBuilder(String.valueOf(siteUrl.getResouceCode())).append(",").
							   append(siteUrl.getUrlType()).toString());
					   Message message = Message.obtain(myViewUpdateHandler);
					   message.what = MSG_PLAYURLS;
					   message.sendToTarget();
					}
				}});
			asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
				public void handle(Context _context, Exception e, Message m) {
					Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
				}});
			asynchronous.start();
	    }
	}
	
	/**
	 * startService comes first, so that under Android's rules the service keeps running after this
	 * activity unbinds.
	 */
	void doBindService() {
		startService(new Intent(this, DownloadService.class));
	    if (bindService(new Intent(this,DownloadService.class),mConnection, Context.BIND_AUTO_CREATE)) {
	    	Log.v(TAG, "succeeding in binding service");
	    } else {
	    	Log.v(TAG, "failed in binding service");
	    }
	    mIsBound = true;
	}

	/**
	 * Unbinds only when doBindService has run, so a second call does nothing.
	 */
	void doUnbindService() {
	    if (mIsBound) {
	        // Detach our existing connection.
	    	unbindService(mConnection);
	        mIsBound = false;
	    }
	}
	
	/**
	 * Playback goes ahead only once the third-party player preference exists. Otherwise a dialog
	 * stores the user's choice and nothing plays, so the user has to press watch again.
	 */
	public void startWatch(final SiteUrl siteUrl) {		
		
		if (PreferenceSetting.preferenceManagerContains(getApplication(), getString(R.string.setting_thirdparty_videoplayer_key))) {
			VideoAsset aVideoAsset = parentAsset;
			if (aVideoAsset == null) {
				aVideoAsset = asset;
			}
			long assetIdx = 0L;
			String showtime = "";
			if( asset != null ) {
				assetIdx = asset.getAssetIdX();
				showtime = asset.getShowTime();
			}
    		UserHistoryService userHistoryService = UserHistoryService.getInstance();
	    	userHistoryService.recordHistory(aVideoAsset, "android", getString(R.string.appcode), "2", this,assetIdx,showtime);
			Asynchronous asynchronous = new Asynchronous(_context);
			asynchronous.setLoadingMsg(getString(R.string.get_video_ing));
			asynchronous.asyncProcess(new AsyncProcess() {
				public int process(Context _context,Map<String, Object> inputparameter) throws Exception{
					VideoUrl videoUrl = ObtainVideoService.getVideoUrl(siteUrl.url, getApplication(), siteUrl.urlType);
					if (videoUrl == null || videoUrl.getMediaFileList() == null || videoUrl.getMediaFileList().size() <= 0) {
						sendToastMessage(getString(R.string.flvcat_exception_parsefail));
					}else{
						// The resolved URL is handed to the callback stage as "videoUrl".
						setCallbackParameter("videoUrl", videoUrl);
						long assetId = asset.getAssetId();
						int assetType = ConvertUtil.NVL(asset.getAssetType(), 0);
						long itemId = asset.getItemId();
						long idx = asset.getAssetIdX();
						String assetName = asset.getDisplayName(getApplication());
						String showtime = asset.getShowTime();
						// With the third-party setting off, the built-in player is started for a
						// result; with it on, ThirdPartyVideoPlayerActivity is started. Both
						// receive the same extras.
						if(PreferenceSetting.getThirdpartyVideoplayer(getApplication()) == false){
							Intent intent = new Intent();
							intent.setClass(_context, VideoPlayerActivity.class);
							intent.putStringArrayListExtra("urls", videoUrl
									.getMediaFileList());
							intent.putExtra("valid", videoUrl.getValid());
							intent.putExtra("videoType", siteUrl.urlType);
							intent.putExtra("isRealfilepath", videoUrl
									.getIsRealfilepath());
							intent.putExtra("assetName", assetName);
							intent.putExtra("assetId", assetId);
							intent.putExtra("assetType", assetType);
							intent.putExtra("itemId", itemId);
							intent.putExtra("idx", idx);
							intent.putExtra("showtime", showtime);
							if (siteUrl.url != null) {
								intent.putExtra("referer", siteUrl.url);
							}
							
							startActivityForResult(intent, CONTINUAL_PLAY_REQUEST);
						} else {
							Intent intent = new Intent();
							intent.setClass(AssetActivity.this, ThirdPartyVideoPlayerActivity.class);
							intent.putStringArrayListExtra("urls", videoUrl.getMediaFileList());
							intent.putExtra("valid", videoUrl.getValid());
							intent.putExtra("videoType", siteUrl.urlType);
							intent.putExtra("isRealfilepath", videoUrl.getIsRealfilepath());
							intent.putExtra("assetName", assetName);
							intent.putExtra("assetId", assetId);
							intent.putExtra("assetType", assetType);
							intent.putExtra("itemId", itemId);
							intent.putExtra("idx", idx);
							intent.putExtra("showtime", showtime);
							if (siteUrl.url != null) {
								intent.putExtra("referer", siteUrl.url);                                   
							}
							startActivity(intent);
						}
					}
					return 0;
			    }
			});
			asynchronous.asyncCallback(new AsyncCallback() {
				public void callback(Context _context,
						Map<String, Object> outputparameter, Message m) {
					// Logs a watch with "1" and, except for type "10", saves the source and
					// relabels the buttons, as startDownload does.
					HtmlUtil.statistics(asset.getAssetType(),asset.getAssetId(),asset.getItemId(),"android",getString(R.string.appcode),"1",_context);
					
					// 记录最后使用的资源
					if(!"10".equals(asset.getAssetType())){
					   PreferenceSetting.setSharedPreferences(_context, InterfaceConstants.LASTPLAYASSET, 
							   String.valueOf(asset.getAssetId()), 
							   new StringBuilder(String.valueOf(siteUrl.getResouceCode())).append(",").
							   append(siteUrl.getUrlType()).toString());
					   Message message = Message.obtain(myViewUpdateHandler);
					   message.what = MSG_PLAYURLS;
					   message.sendToTarget();
					}
				}});
			asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
				public void handle(Context _context, Exception e, Message m) {
					Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();							
				}});
			asynchronous.start();
		} else {
			// If setting is not yet done, give hint to the user
			AlertDialog dlg = (new AlertDialog.Builder(this))
			.setIcon(R.drawable.ksicon)
			.setTitle(R.string.quicksetting_thirdparty_videoplayer_title)
			.setMessage(R.string.quicksetting_thirdparty_videoplayer_message)
			.setPositiveButton(R.string.quicksetting_thirdparty_videoplayer_yes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	PreferenceSetting.setPreferenceManagerValue(AssetActivity.this, 
			    			getString(R.string.setting_thirdparty_videoplayer_key),
			    			true);
			    } })
			.setNegativeButton(R.string.quicksetting_thirdparty_videoplayer_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					PreferenceSetting.setPreferenceManagerValue(AssetActivity.this, 
			    			getString(R.string.setting_thirdparty_videoplayer_key),
			    			false);
			    } }).create();
			dlg.show();
		}		
	}
	
	/**
	 * MSG_VOTE and MSG_SHOW are drawn the same way. A goodrate of "0.756" becomes 75 after
	 * truncation, and 3 bad plus 9 good votes show "75%/12人投票". When both counts are 0, the
	 * no-vote text is shown instead.
	 */
	Handler myVoteUpdateHandler = new Handler() {
		public void handleMessage(Message msg) { 
			  ProgressBar pgb =(ProgressBar)findViewById(R.id.pgbrating);
			  TextView txtrating = (TextView)findViewById(R.id.txtratingNum);
			  switch (msg.what) {
				case MSG_VOTE:
				case MSG_SHOW:
					Map vote = (Map)msg.obj;
					if(vote!=null){
						int  progress = (int)(Double.parseDouble(vote.get("goodrate").toString())*100);
						int badvoter=Integer.parseInt(vote.get("badvoter").toString().trim());
						int goodvoter=Integer.parseInt(vote.get("goodvoter").toString().trim());
						if(badvoter==0&&goodvoter==0){
							txtrating.setText(R.string.novote);	
						}else{
							txtrating.setText(progress+"%/"+(badvoter+goodvoter)+"人投票");
							pgb.setProgress(progress);
							pgb.setSecondaryProgress(100);
						}
					}
					break;
				case MSG_ALVOTE:
					txtrating.setText(getString(R.string.alreadyvote));
					break;
				// Unlike the other cases, this one checks that the text view exists.
				case MSG_NETWORK_PROBLEM://评价错误
					if(txtrating!=null)
					   txtrating.setText(R.string.novote);
			}
			super.handleMessage(msg);
		}
	};

	public void setLocalActivityManager(LocalActivityManager localActivityManager) {
		this.localActivityManager = localActivityManager;
	}

	public LocalActivityManager getLocalActivityManager() {
		return localActivityManager;
	}
	
	public void setTabStyle(TextView tab) {
		TabUtil.setTabStyle(this, tab);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.assetmenu, menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	/**
	 * These two keys are what initData reads from the saved bundle when there is no intent.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("assetKey", assetKey);
		outState.putString("assetType", assetType);
	}
	
	@Override
	protected void onDestroy() {
	    // Unbinds before super.onDestroy so the connection is released while the activity is still
	    // valid.
	    doUnbindService();
	    super.onDestroy();
	}


	/**
	 * Reads the asset key and type from the intent, or else from the saved bundle. finish() does
	 * not return from this method, so the lookups below still run.
	 */
	public void initData() {
		if (getIntent() != null) {
			assetKey = getIntent().getStringExtra("assetKey");
			assetType = getIntent().getStringExtra("assetType");
		} else if (savedInstanceStateBundle != null) {
			assetKey = savedInstanceStateBundle.getString("assetKey");
			assetType = savedInstanceStateBundle.getString("assetType");
		} else {
			// No information from both intent and instance state bundle
			// Let's do nothing and close the app
			finish();
		}
		// Read only once; without the extra, the default FALSE means no automatic playback.
		if (immediatePlay==IMMEDIATE_PLAY_INIT){
			immediatePlay = getIntent().getIntExtra("immediatePlay",IMMEDIATE_PLAY_FALSE);//取得动作是浏览还是播放
			Log.v("immediatePlay in initData: ", ""+immediatePlay);
		}
		asset = VideoAssetMap.instance().getAsset(assetKey, assetType,getApplication());
		if (getAsset() != null) {
			displayName = getAsset().getDisplayName(getApplication());
			if(!getAsset().getAssetType().equals("10")){
				// The parent key keeps the part before the first "_" and adds "_0", so "123_7"
				// looks up "123_0".
				String parentAssetKey = new StringBuilder(String.valueOf(getAsset().getAssetKey().split("_")[0])).append("_0").toString();
				parentAsset = VideoAssetMap.instance().getAsset(parentAssetKey, getAsset().getAssetType(), getApplication());
				Log.v("assetKey", parentAssetKey);
			}
		}		
	}
	
	/**
	 * Wires the image, favorite, vote, check-in and link buttons; everything after the image and
	 * favorite setup needs a non-null asset.
	 */
	public void initUI() {
		if (getAsset() != null) {
			Log.v(TAG, "Asset is " + getAsset().getAssetName());
			
			imageView = (ImageView) findViewById(R.id.assetImage);
			if (imageView != null) {
				// loadBitmap returns a cached bitmap at once when it has one; otherwise the
				// callback sets the image when it loads.
				imageView.setTag(getAsset().getBigImageUrl());
				Bitmap cachedImage = AsyncImageLoader.instance().loadBitmap(
						getAsset().getBigImageUrl(),
						new AsyncImageLoader.ImageCallback1() {
							public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
								if (imageView != null) {
									imageView.setImageBitmap(imageBitmap);
								}
							}
						});	
				if (cachedImage != null) {
					imageView.setImageBitmap(cachedImage);
				}
			} else
				Log.v(TAG, "imageView is null!");
            //收藏,以及是否已收藏
			final Button favoritBtn = (Button)findViewById(R.id.favorit_button);
			if(parentAsset==null)
				parentAsset = asset;
			// A non-empty local favorite entry for the parent id marks the button as already
			// saved, and no listener is attached.
			String favoriteValue = PreferenceSetting.getSharedPreferences(getApplication(), UserFavoriteService.UserFavoriteSharedPreferencesName, String.valueOf(parentAsset.getAssetId()));
			if(favoritBtn!=null && favoriteValue!=null&&!"".equals(favoriteValue)){
			  favoritBtn.setText(getString(R.string.alFavorites));
			}else if(favoritBtn!=null &&(favoriteValue==null||"".equals(favoriteValue))){
				favoritBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// After a successful add, the button text changes, so later clicks in this
						// screen do nothing.
						if(!(favoritBtn.getText().equals(getString(R.string.alFavorites)))){
							TextView favview = (TextView)LayoutInflater.from(AssetActivity.this).inflate(R.layout.text_entry_dialog, null).findViewById(R.id.name_view);
							if(parentAsset==null)
								parentAsset = asset;
							favview.setText(parentAsset.getAssetName());		
							//是否登陆						    		
				    		UserService userService = UserService.getInstance();
				    		String userName = userService.getUsername();
				    		if(userName!=null && userName.trim().length() != 0){
				    			// The favorite is added for the parent asset, and the share below
				    			// is sent straight away without waiting for the add to finish.
				    			final FavoriteAsset favoritesAsset = new FavoriteAsset(parentAsset);
				    			Asynchronous asynchronous = new Asynchronous(_context);
				    			asynchronous.setLoadingMsg("正在添加云收藏...");
				    			asynchronous.asyncProcess(new AsyncProcess() {
				    				public int process(Context context,Map<String, Object> inputparameter) throws Exception{							    					
										UserFavoriteService userFavoriteService = UserFavoriteService.getInstance();
										userFavoriteService.addFavorite(getString(R.string.appcode),_context, favoritesAsset);
				    					return 0;
									}});
				    			asynchronous.asyncCallback(new AsyncCallback() {
									public void callback(Context context,Map<String, Object> outputparameter, Message m) {
								     Toast.makeText(_context, "收藏成功!", Toast.LENGTH_SHORT).show();	
								     favoritBtn.setText(getString(R.string.alFavorites));
								}});
				    			asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
				    				public void handle(Context context,Exception e, Message m) {
				    					Toast.makeText(_context, "收藏失败,请重试!", Toast.LENGTH_SHORT).show();	
				    			}});
				                asynchronous.start();
				    			if(parentAsset==null)
				    				parentAsset = asset;
				           		String viewurl = SiteViewUrl.getAssetUrl4W(parentAsset.getAssetType(), parentAsset.getAssetKey(), _context);				
								String mytext = "收藏了"+parentAsset.getAssetName()+" #视频快手分享# "+viewurl;	
								Log.v(TAG, "favorites text:"+mytext);
						        ShareFactory sf = ShareFactory.getInstance();
							    sf.sync(mytext, 2,_context,parentAsset.getSmallPhotoImageUrl());  		
				   			}else{
				   				AlertDialog dlg = (new AlertDialog.Builder(AssetActivity.this))
				   				.setTitle(AssetActivity.this.getString(R.string.not_login_str))
				       		    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				       			   public void onClick(DialogInterface dialog, int whichButton) { 
				       				  UserService userService = UserService.getInstance();
									  userService.login(_context);
								   } }) 	 
				       		  .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				       			  public void onClick(DialogInterface dialog, int whichButton) { 
				       		  } }).create();
				       		  dlg.show();		
				   			}													
						}
					}
				});
			}
		} else {
			// Without an asset, the user sees a toast and no buttons are wired.
			Log.v(TAG, "asset is null!");
			sendToastMessage(getString(R.string.asset_is_null));
			return;
		}	
		// Like sends "1" and dislike sends "2" as a vote, not as a query.
		Button btnlike = (Button)findViewById(R.id.btnlike);
		btnlike.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getVote("1", false);
			}
		});
		Button btnnolike = (Button)findViewById(R.id.btnnolike);
		btnnolike.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getVote("2", false);
			}
		});
		Button btncheckin = (Button)findViewById(R.id.btncheckin);
		btncheckin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckInMethods checkInMethods = new CheckInMethods();
				try {
					Intent intent = new Intent();
					intent.setClass(_context, CheckInActivity.class);
					// The item id must parse as a long; that failure or any other exception here
					// shows the network-problem toast.
					intent.putExtra("itemid", Long.parseLong(checkInMethods.findAssetItemid(asset)));
					intent.putExtra("assetid", asset.getAssetId());					
					String assetname = checkInMethods.findAssetName(asset,parentAsset,getApplication());
					intent.putExtra("assetname",assetname);
					intent.putExtra("assetcode",asset.getAssetCode().trim());
					intent.putExtra("assettype",asset.getAssetType().trim());
					intent.putExtra("assetKey",asset.getAssetKey().trim());
					intent.putExtra("bigimageurl",asset.getBigImageUrl());
					startActivity(intent);
				} catch (Exception ex) {
					sendToastMessage(getString(R.string.network_problem));
				} 
			}
		});
		
		// Assets with type "0" whose asset type is not "10" get no link buttons.
		if(asset.getType().equals("0") && !asset.getAssetType().equals("10")) {
			// No link buttons for this asset
		} else {
			LinearLayout root = (LinearLayout)findViewById(R.id.root);
			// With a root given, inflate attaches the layout and returns root, so the lookups
			// below search the whole root.
			View buttonRoot = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.asset_activity_link_buttons, root);
			Button watchNowButton = (Button)buttonRoot.findViewById(R.id.watchnowbutton);
			// watchNowButton is disabled until the play urls have been loaded.
			watchNowButton.setEnabled(false);
			watchNowButton.setOnClickListener(new OnClickListener() {
	
				public void onClick(View v) {
					if (asset != null) {
						ArrayList<SiteUrl> playUrls; 
						if (getString(R.string.appcode).toLowerCase().contains("ksvod4pad")) {
							playUrls = siteUrls.getDownloadUrls();
						}  else {
							playUrls = siteUrls.getPlayUrls();
						}
						if (playUrls != null && playUrls.size() > 0) {
							String lastPlayResource =
								PreferenceSetting.getSharedPreferences(_context, InterfaceConstants.LASTPLAYASSET, 
									String.valueOf(asset.getAssetId()));
							String lastPlayParts[] = new String[2]; 
							if (lastPlayResource != null) {
								lastPlayParts = lastPlayResource.split(",");
							}
							SiteUrl siteUrl = null;
							for (int i = playUrls.size() - 1; i >= 0; i--) {
								siteUrl = playUrls.get(i);
								if (siteUrl.getResouceCode().equals(lastPlayParts[0]) && 
										siteUrl.getUrlType() == Integer.parseInt(lastPlayParts[1])) {
									break;
								}
							}							
							// No source dialog: start the last used source, or else the first one
							startWatch(siteUrl);
						}	
					}
				}				
			});
			Button moreWatchNowButton = (Button)buttonRoot.findViewById(R.id.morewatchnowbutton);

			// Like the other link buttons, this stays disabled until MSG_PLAYURLS enables it.
			moreWatchNowButton.setEnabled(false);
			moreWatchNowButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (asset != null) {
						ArrayList<SiteUrl> playUrls; 
						// If app is KSVOD4Pad, then use Download Urls despite of its name
						if (getString(R.string.appcode).toLowerCase().contains("ksvod4pad")) {
							playUrls = siteUrls.getDownloadUrls();
						}  else {
							playUrls = siteUrls.getPlayUrls();
						}
						if (playUrls != null && playUrls.size() > 0) {
							CharSequence[] names = new CharSequence[playUrls.size()];
							for (int i = 0; i < playUrls.size(); i++) {
								Log.v(TAG, "URL "+i+" "+playUrls.get(i).url);
								names[i] = playUrls.get(i).getDisplayName();
							}
							// The list is captured so that the picked index maps onto the same
							// list the names came from.
							final ArrayList<SiteUrl> urls = playUrls;
							AlertDialog sourceDialog = (new AlertDialog.Builder(AssetActivity.this))
							.setTitle(R.string.select_source_dialog_title)
							.setItems(names, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										startWatch(urls.get(which));
									}
								}).create();
							sourceDialog.show();
						}			
					}
				}
			});
			
			Button downloadNowButton = (Button)buttonRoot.findViewById(R.id.downloadnowbutton);
			downloadNowButton.setEnabled(false);
			downloadNowButton.setOnClickListener(new OnClickListener() {
	
				public void onClick(View v) {
					if (asset != null) {
						ArrayList<SiteUrl> downloadUrls = siteUrls.getDownloadUrls();
						if (downloadUrls != null && downloadUrls.size() > 0) {
							String lastPlayResource =
								PreferenceSetting.getSharedPreferences(_context, InterfaceConstants.LASTPLAYASSET, 
										String.valueOf(asset.getAssetId()));
							String lastPlayParts[] = new String[2]; 
							if (lastPlayResource != null) {
								lastPlayParts = lastPlayResource.split(",");
							}
							SiteUrl siteUrl = null;
							for (int i = downloadUrls.size() - 1; i >= 0; i--) {
								siteUrl = downloadUrls.get(i);
								if (siteUrl.getResouceCode().equals(lastPlayParts[0]) && 
										siteUrl.getUrlType() == Integer.parseInt(lastPlayParts[1])) {
									break;
								}
							}	
							// No source dialog: download from the last used source, or else the first one
							startDownload(siteUrl);					
						} else {
							Log.v(TAG, "downloadUrls is null.");
						}
					}
				}				
			});
			Button moreDownloadNowButton = (Button)buttonRoot.findViewById(R.id.moredownloadnowbutton);
			moreDownloadNowButton.setEnabled(false);
			moreDownloadNowButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (asset != null) {
						ArrayList<SiteUrl> downloadUrls = siteUrls.getDownloadUrls();
						if (downloadUrls != null && downloadUrls.size() > 0) {
							CharSequence[] names = new CharSequence[downloadUrls.size()];
							for (int i = 0; i < downloadUrls.size(); i++) {
								names[i] = downloadUrls.get(i).getDisplayName();
							}
							AlertDialog sourceDialog = (new AlertDialog.Builder(AssetActivity.this))
							.setTitle(R.string.select_source_down_dialog_title)
							.setItems(names, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// The picked index is looked up in the download list as it
										// stands at click time.
										startDownload(siteUrls.getDownloadUrls().get(which));
									}
								}).create();
							sourceDialog.show();
						}			
					}
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Pushes the video's play URL and asset fields to the push URL when the saved machine code is
	 * non-blank. The callback shows the server's message, and an unparseable reply or a thrown
	 * exception shows the push error.
	 */
	public void push(final VideoAsset asset,final SiteUrl siteUrl, final int shareType) {
		final PushContent pushContent = new PushContent();
		pushContent.setVideoName(asset.getDisplayName((Application)_context.getApplicationContext()));
		pushContent.setPlayUrl(siteUrl.url);
		pushContent.setVideoType(siteUrl.urlType);
		pushContent.setType(shareType);
		
		final String machineCode = PreferenceSetting.getCloudshareMachinecode(getApplication());
		Asynchronous asynchronous = new Asynchronous(_context);
		String loadInfo = getString(R.string.wait4push_label);
		// The wait text's "{videoname}" placeholder is filled with the video name.
		loadInfo = StringUtil.replace(loadInfo, "{videoname}", pushContent.getVideoName());
		asynchronous.setLoadingMsg(loadInfo);
		asynchronous.asyncProcess(new AsyncProcess() {
			public int process(Context _context,Map<String, Object> inputparameter) throws Exception{
				if (machineCode != null && machineCode.trim().length() > 0) {
					String push_url = InterfaceConstants.PUSH_URL;
					Log.v(TAG, "push_url = " + push_url);
					Map<String, Object> parms = new HashMap<String, Object>();
					parms.put("playurl", pushContent.getPlayUrl());    
					// Only the video name is URL-encoded, as UTF-8; the other values are sent as
					// they are.
					parms.put("videoname", StringUtil.urlEncode(pushContent.getVideoName(),"UTF-8")); 
					parms.put("videotype",  String.valueOf(pushContent.getVideoType()));  
					parms.put("type", String.valueOf(pushContent.getType()));     
					parms.put("token",  machineCode);    
					parms.put("t", new Random().nextDouble());
					parms.put("assetid", asset.getAssetId());
					parms.put("assettype",asset.getAssetType());
					parms.put("itemid",asset.getItemId());
					parms.put("idx",asset.getAssetIdX());
					parms.put("showtime",asset.getShowTime());
					String  result = KSHttpClient.getStringFromPost(push_url, parms);
					Log.v(TAG, result);
					setCallbackParameter("result", result);     
				}
					return 0;
			}});
		asynchronous.asyncCallback(new AsyncCallback() {
			public void callback(Context _context,Map<String, Object> outputparameter, Message m) {
			    // With a blank machine code, no result is set, so parsing fails and the catch
			    // shows the push error.
			    String result = (String)outputparameter.get("result");
			    try {
				    JSONObject jsonObject = new JSONObject(result);
				    int status = jsonObject.getInt("status");
				    String message = jsonObject.getString("message");
				    Toast.makeText(_context, message, Toast.LENGTH_LONG).show();
			    } catch (Exception e) {
			    	Toast.makeText(_context, getString(R.string.push_error_label), Toast.LENGTH_LONG).show();
			    }
		}});
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			public void handle(Context _context,Exception e, Message m) {
		    	Toast.makeText(_context, getString(R.string.push_error_label), Toast.LENGTH_LONG).show();
		}});
		asynchronous.start();
	}
	
}
