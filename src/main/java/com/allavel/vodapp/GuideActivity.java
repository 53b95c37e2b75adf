/*
 * Hosts the main tabbed screen: five tabs each open AssetListActivity with a list query URL and an
 * asset type code, and DownloadService is both started and bound so downloadService can be used
 * while the activity lives. When the isloadingwelcomepage string resource parses as true, onCreate
 * first hides mainLayout behind the systemLoading overlay and runs a task that loads SystemConfigs
 * and then waits three seconds. Both the task's callback and its exception handler call
 * closeWelcomePage, which slides the overlay away and reveals the main layout. The binding made in
 * onCreate is undone in onDestroy, guarded by mIsBound.
 */
package com.allavel.vodapp;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.allavel.common.AppActiveUtil;
import com.allavel.common.Log;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.SystemConfigs;
import com.allavel.common.UpdateUtil;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;

import java.util.Map;

public class GuideActivity extends TabActivity {

	private static String TAG = "GuideActivity";
	private Activity context = null;
	/**
	 * Created in onCreate before doBindService, so the same instance reaches both bindService and
	 * unbindService.
	 */
	private ServiceConnection mConnection = null;
	/**
	 * Set from the binder when the connection completes and cleared on disconnect, so it stays
	 * null until the service has connected.
	 */
	private DownloadService downloadService = null;
	/**
	 * Guards doUnbindService so unbindService is called at most once after a bind.
	 */
	private boolean mIsBound = false;
	private TabHost mTabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_activity);
		context = this;
		
		//welcome page
		if (Boolean.parseBoolean(getString(R.string.isloadingwelcomepage))) {
			//禁用界面操作
			findViewById(R.id.systemLoading).setVisibility(View.VISIBLE);
			// The overlay stays visible and the main layout is removed from layout until
			// closeWelcomePage swaps them back.
			findViewById(R.id.mainLayout).setVisibility(View.GONE);
			
			Asynchronous asy = new Asynchronous(GuideActivity.this);
			asy.asyncProcess(new AsyncProcess(){
				@Override
				public int process(
						Context context,
						Map<String, Object> inputparameter)
						throws Exception {

					SystemConfigs systemConfigs = SystemConfigs
							.instance(getApplication());
					// Read back in the callback from outputparameter under the same systemConfigs
					// key.
					this.setCallbackParameter("systemConfigs", systemConfigs);
					
					// Keeps the welcome page up for a further three seconds after the configs
					// load.
					Thread.sleep(3000);

					return 0;
				}
			});

			asy.asyncCallback(new AsyncCallback() {
				@Override
				public void callback(
						Context context,
						Map<String, Object> outputparameter, Message m) {
					
					SystemConfigs configs = (SystemConfigs)outputparameter.get("systemConfigs");

					closeWelcomePage();
				}
			});

			// Closing the welcome page on failure as well keeps the overlay from staying up when
			// loading the configs throws.
			asy.asyncExceptionHandle(new AsyncExceptionHandle(){

				@Override
				public void handle(
						Context context,
						Exception e, Message m) {
					closeWelcomePage();
				}



			});
			asy.start();
		}

		Log.v(TAG, "Working");
		NavigationBar.setup(this);
		// Tabs appear in the order of the createTab calls below, and each label also serves as the
		// tab's tag.
		mTabHost = getTabHost();
		
		Intent movieIntent = new Intent(this, AssetListActivity.class);
		// Example: the movie tab opens AssetListActivity with listurl LATESTMOVIELIST and
		// assettype 10; the other tabs pass 11, 12, 13 and 16 with their matching list URLs.
		createTab(getString(R.string.movie), movieIntent.putExtra("listurl",InterfaceConstants.LATESTMOVIELIST).putExtra("assettype", "10"));

		Intent tvIntent = new Intent(this, AssetListActivity.class);
		createTab(getString(R.string.tv), tvIntent.putExtra("listurl",InterfaceConstants.LATESTTVLIST).putExtra("assettype", "11"));

		Intent zongyiIntent = new Intent(this, AssetListActivity.class);
		createTab(getString(R.string.zongyi), zongyiIntent.putExtra("listurl",InterfaceConstants.LATESTZONGYILIST).putExtra("assettype", "12"));

		Intent cartoonIntent = new Intent(this, AssetListActivity.class);
		createTab(getString(R.string.dongman), cartoonIntent.putExtra("listurl",InterfaceConstants.LATESTCARTOONLIST).putExtra("assettype", "13"));
		
		Intent jishiIntent = new Intent(this, AssetListActivity.class);
		createTab(getString(R.string.jishi), jishiIntent.putExtra("listurl",InterfaceConstants.LATESTJISHILIST).putExtra("assettype", "16"));
		
		mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				downloadService = ((DownloadService.DownloadBinder) service)
						.getService();

				Log.v(TAG, "downloadService is connected");
			}

			public void onServiceDisconnected(ComponentName className) {
				downloadService = null;

				Log.v(TAG, "downloadService is disconnected");

			}
		};
		// Runs after mConnection is assigned, since bindService needs that connection.
		doBindService();

	}

	/**
	 * Empty override: a new intent sent to the running activity is ignored, and without setIntent
	 * getIntent still returns the launching one.
	 */
	@Override   
	protected void onNewIntent(Intent intent) {   
	}  

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * On every resume this runs the update check, the activation call with the partner string, the
	 * navigation bar's update check and the analytics hook, then the superclass resume.
	 */
	@Override
	protected void onResume() {
		//自动更新
		UpdateUtil.checkUpdate(this);
		//激活
		AppActiveUtil.appActive(this, getString(R.string.partner));
		
		NavigationBar.checkUpdate(this);
		
		MobclickAgentWrapper.onResume(this);
		super.onResume();
	}

	@Override  
	protected void onPause(){  
		super.onPause();
		MobclickAgentWrapper.onPause(this);
	}

	@Override
	public boolean onSearchRequested() {
		boolean searchStarted = super.onSearchRequested();
		Log.v(TAG, "onSearchRequested " + searchStarted);
		return searchStarted;
	}

	/**
	 * Unbinds before the superclass tears down; the started service is not stopped here.
	 */
	public void onDestroy() {
		doUnbindService();
		super.onDestroy();
	}

	void doBindService() {
		// Start service
		startService(new Intent(this, DownloadService.class));

		// Because startService ran first, the service keeps running after unbindService;
		// BIND_AUTO_CREATE creates it if needed for the binding.
		if (bindService(new Intent(this, DownloadService.class), mConnection,
				Context.BIND_AUTO_CREATE)) {
			Log.v(TAG, "succeeding in binding service");
		} else {
			Log.v(TAG, "failed in binding service");
		}

		mIsBound = true;

	}

	void doUnbindService() {
		// Skips the unbind when no bind was recorded, and clearing the flag makes a repeated call
		// a no-op.
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}
	
	public void closeWelcomePage(){
		//终止loading
		final LinearLayout view = (LinearLayout)GuideActivity.this.findViewById(R.id.systemLoading);

		final RelativeLayout mainLayout = (RelativeLayout)GuideActivity.this.findViewById(R.id.mainLayout);

		// Moves the overlay from its own position to minus one times its own width, fully past the
		// left edge, over 300 ms with no vertical movement.
		Animation QuitAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF,  0,
				Animation.RELATIVE_TO_SELF,  -1,
				Animation.RELATIVE_TO_SELF,  0,
				Animation.RELATIVE_TO_SELF,  0);
		QuitAnimation.setDuration(300);

		view.startAnimation(QuitAnimation);

		// At the end of the slide the overlay is set to GONE and the main layout made visible,
		// reversing the setup done in onCreate.
		QuitAnimation.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				//删除提示层
				view.setVisibility(View.GONE);

                //启用界面操作
				mainLayout.setVisibility(View.VISIBLE);

			}
		});

	}
	
	/**
	 * Adds a tab whose tag and indicator text are both the given string and whose content is the
	 * given intent.
	 */
	private void createTab(String tag, Intent in) {
		mTabHost.addTab(mTabHost
				.newTabSpec(tag)
				.setIndicator(createTabView(tag))
				.setContent(in));
	}
	
	/**
	 * Inflates tab_indicator without a parent and writes the label into tv_tab when that view
	 * exists; otherwise the indicator is returned without text.
	 */
	private View createTabView(final String text) {
		View view = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		TextView tv = (TextView) view.findViewById(R.id.tv_tab);
		if(tv != null){
			tv.setText(text);
		}
		return view;
	}
	
}
