/*
 * Shows a full-screen web ad that closes itself after a refresh time. onCreate reads the url,
 * HTML, size, ids and refresh seconds from the intent and builds a 200 ms timer task. showAd lays
 * out a web view with a close icon and starts loading the ad on a separate thread. The web view
 * and its client report to AdMsgHandler, which forwards each result to the shared listener and
 * starts the timer on the first present-screen message. Once the refresh time has passed, the task
 * stops the timer and finishes; onDestroy stops both again and posts onFullScreenAdFinished to the
 * listener.
 */
package com.altara.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altara.ads.internal.AdContext;
import com.altara.ads.internal.AdUtil;
import com.altara.ads.internal.MyProgressBarImageView;
import com.altara.ads.internal.MyWebView;
import com.altara.ads.internal.MyWebViewClient;

import java.util.Timer;
import java.util.TimerTask;

public class AdFullScreenActivity extends Activity implements View.OnClickListener,
		Ad {
	/**
	 * Created while the activity is constructed on the main thread, so its posts run there;
	 * onDestroy uses it to deliver the finished callback.
	 */
	Handler handler = new Handler();
	String httpUrl;
	String htmlContent;

	private FrameLayout iWebappLayout;

	private Timer timer;
	private TimerTask task;
	private boolean isTimer;
	private long currentSystemTime;
	/**
	 * Milliseconds once onCreate converts it. With the default 0, the task finishes the ad within
	 * about one 200 ms tick of the present-screen message.
	 */
	private int adRefreshTime = 0;

	MyProgressBarImageView barView;
	FrameLayout.LayoutParams lp_Left_Bottom;

	private AdMsgHandler iHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		httpUrl = getIntent().getExtras().get("httpUrl").toString();
		// These extra keys, htmlContnet spelled as it is here, must match the launching side
		// exactly.
		htmlContent = getIntent().getExtras().get("htmlContnet").toString();
		int w = getIntent().getIntExtra("w", 0);
		int h = getIntent().getIntExtra("h", 0);
		publishId = getIntent().getStringExtra("unitId");
		adId = getIntent().getStringExtra("adId");
		adSize = new AdSize(w, h);

		adRefreshTime = getIntent().getIntExtra("adRefreshTime", 0);
		// Seconds to milliseconds: an extra of 15 becomes 15000.
		adRefreshTime = adRefreshTime * 1000;
		// Copied from a static field on AdFullScreenView, so this activity uses whichever listener
		// was last stored there.
		iAdListener = AdFullScreenView.adListener;

		iHandler = new AdMsgHandler();

		// isTimer lets only the first present-screen message start the countdown.
		isTimer = true;
		timer = new Timer();
		task = new TimerTask() {

			@Override
			public void run() {
				// With adRefreshTime 15000 and currentSystemTime 1000, the check first passes when
				// now reaches 16001.
				long nowSystemTime = System.currentTimeMillis();
				AdUtil.log("currentSystemTime:"
						+ String.valueOf(currentSystemTime));
				AdUtil.log("nowSystemTime:" + String.valueOf(nowSystemTime));
				// Runs every 200 ms on the timer thread. The listener is told by onDestroy, once,
				// after this finish.
				if (nowSystemTime - currentSystemTime > adRefreshTime) {
					// Read once: onDestroy on the main thread may clear the field meanwhile.
					Timer t = timer;
					if (t != null) {
						t.cancel();
						t.purge();
						timer = null;
					}
					// finish only queues the close; onDestroy later cancels the task and timer a
					// second time, and both cancels tolerate being repeated.
					finish();
					if (task != null) {
						task.cancel();
					}
				}
			}
		};
		showAd();
	}

	/**
	 * Called from onCreate before setContentView, as requestWindowFeature requires.
	 */
	private void showAd() {
		// Remove the default title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Remove notification bar
		this.getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Web Call Back
		final MyWebView aWebView = new MyWebView(this, iHandler);
		aWebView.setAdActivity(this);
		// The view and its client get the same handler, so both post their status codes to
		// AdMsgHandler.
		MyWebViewClient iWebViewClient = new MyWebViewClient(null, iHandler);
		iWebViewClient.setAdActivity(this);
		aWebView.setWebViewClient(iWebViewClient);

		aWebView.setBackgroundColor(0);

		// Always hide the scroll bar
		aWebView.setHorizontalScrollBarEnabled(false);
		aWebView.setVerticalScrollBarEnabled(false);
		// WebSetting
		WebSettings webSetting = aWebView.getSettings();
		// 对Js的支持
		webSetting.setJavaScriptEnabled(true);

		iWebappLayout = new FrameLayout(this);
		iWebappLayout.setBackgroundColor(android.graphics.Color.BLACK);
		iWebappLayout.addView(aWebView);

		ImageView iconClose = new ImageView(this);
		iconClose.setImageBitmap(new AdContext().getBitmap("close_left.png"));
		iconClose.setBackgroundColor(android.graphics.Color.TRANSPARENT);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		// Added after the web view so the close icon draws on top of the page.
		iWebappLayout.addView(iconClose, lp1);
		
		iconClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AdFullScreenActivity.this.finish();
			}
		});

		// Runs loadAdUrl on a new thread so that onCreate does not wait for it.
		new Thread() {
			@Override
			public void run() {
				aWebView.loadAdUrl(httpUrl, htmlContent);
			}
		}.start();

		setContentView(iWebappLayout);

	}

	@Override
	public void onClick(View view) {

	}

	private String publishId;
	private String adId;
	private AdSize adSize;
	private AdListener iAdListener;

	public String getPublishId() {
		return publishId;
	}

	public String getAdId() {
		return adId;
	}

	public AdSize getAdSize() {
		return adSize;
	}

	public AdListener getiAdListener() {
		return iAdListener;
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public void loadAd(AdRequest adrequest) {

	}

	@Override
	public void setAdListener(AdListener adlistener) {

	}

	@Override
	public void stopLoading() {

	}

	/**
	 * Created in onCreate on the main thread. It turns status codes from the web view into
	 * listener calls, and each branch first checks that the listener is not null.
	 */
	private final class AdMsgHandler extends Handler {
		public AdMsgHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			AdUtil.log("-->handleMessage, msg.what:" + msg.what);
			switch (msg.what) {
			case AdContext.MSGTYPE_AD_NO_FILL:
				if (iAdListener != null) {
					iAdListener.onFailedToReceiveAd(AdFullScreenActivity.this,
							AdRequest.ErrorCode.NO_FILL);
				}

				break;
			case AdContext.MSGTYPE_AD_NETWORK_ERROR:
				if (iAdListener != null) {
					iAdListener.onFailedToReceiveAd(AdFullScreenActivity.this,
							AdRequest.ErrorCode.NETWORK_ERROR);
				}
				break;
			case AdContext.MSGTYPE_AD_INTERNAL_ERROR:
				if (iAdListener != null) {
					iAdListener.onFailedToReceiveAd(AdFullScreenActivity.this,
							AdRequest.ErrorCode.INTERNAL_ERROR);
				}
				break;
			case AdContext.MSGTYPE_AD_RECEIVED:
				if (iAdListener != null) {
					iAdListener.onReceiveAd(AdFullScreenActivity.this);
				}
				break;
			case AdContext.MSGTYPE_AD_PRESENT_SCREEN:
				if (iAdListener != null) {
					iAdListener.onPresentScreen(AdFullScreenActivity.this);
				}
				// Starts the countdown at most once and records the start time that the task
				// measures from; the progress bar runs for the same number of milliseconds.
				if (isTimer) {
					isTimer = false;
					currentSystemTime = System.currentTimeMillis();
					if (timer != null && task != null) {
						timer.schedule(task, 0, 200);

						if (null != barView) {
							// Start progress
							barView.startProgress(adRefreshTime);
						}
					}
					else {
						// If the timer or task is already gone the countdown cannot run, so the ad
						// closes at once.
						finish();
					}

				}

				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AdUtil.log("-->>Full Screen AD destory.");
		if (task != null) {
			task.cancel();
		}
		// Read once: the timer thread may clear the field meanwhile.
		Timer t = timer;
		if (t != null) {
			t.cancel();
			t.purge();
			timer = null;
		}
		// Reads the static listener again rather than iAdListener, and posts the callback so that
		// it runs after onDestroy has returned.
		final AdListener listener = AdFullScreenView.adListener;
		if(listener!= null){

			handler.post(new Runnable() {
				
				@Override
				public void run() {
					listener.onFullScreenAdFinished();
				}
			});
		}
	}

}
