/*
 * Displays a banner ad inside an Android layout by hosting a MyWebView in a FrameLayout, with an
 * optional fold or close icon depending on the banner type. Setup comes either from XML attributes
 * or from the five-argument constructor. Both paths check permissions, create the AdMsgHandler,
 * build the views and only then set iInited. After setup, loadAd builds the request URL and loads
 * it on a background thread. The handler takes integer status codes and turns them into AdListener
 * callbacks, icon visibility changes, timed reloads and teardown.
 */
package com.altara.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altara.ads.internal.AdContext;
import com.altara.ads.internal.AdUtil;
import com.altara.ads.internal.MyWebView;
import com.altara.ads.internal.MyWebViewClient;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The banner type is fixed at construction, and it decides which child views initView or
 * initTipView create and which handler messages reveal them.
 */
public class AdView extends RelativeLayout implements Ad {

	/** 常规banner广告 */
	public static final int BANNER_STYPE_NORMAL = 0;
	/** 常规banner广告，且带有关闭按钮 */
	public static final int BANNER_STYPE_CLOSE = 1;
	/** 常规banner广告，带有可收缩设计，同时不带关闭按钮 */
	public static final int BANNER_STYPE_FOLD  = 2;
	/** 常规banner广告，适用于banner广告未占满边缘的广告。带关闭按钮。 */
	public static final int BANNER_STYPE_TIP   = 3;
	/**
	 * Holds the URL last built by loadAd, so that reload can request the same ad again.
	 */
	private String	   iAdUrl;
	private MyWebView  iWebView;
	private FrameLayout iWebappLayout;
	private ImageView iFoldIcon;
	private ImageView iCloseIcon;
	private ImageView iCloseIconTopLeft;
	private ImageView iCloseIconTopRight;
	/** 闲置广告刷新定时器*/
	Timer			   iRefreshTimer;
	/**
	 * Replaced on each refresh message and cancelled before it is replaced, so at most one pending
	 * reload task is referenced here.
	 */
	TimerTask		   iRefreshTask = null;
	private MyWebViewClient iWebViewClient;

	/** 记录adView所含有的context信息 */
	private AdContext  iAdContext;
	/** 广告是否初始化完毕 */
	private boolean    iInited   = false;
	/** 监听该AdView的回调接口 */
	private AdListener iAdListener;
	/** 广告联盟分配的广告位id, */
	private String     iPublishId;
	/** 广告id */
	private String     iAdId;
	/** 该AdView需要显示的activity */
	private Activity   iActivity;
	/** 处理AdView与webView之间通信的handler */
	private AdMsgHandler iHandler;
	/** adView是否已经准备就绪 */
	private boolean	 isReady;
	/** adView的大小 */
	private AdSize     iAdSize;

	/** 当前的adview是banner哪一种类型。 */
	private int        iBannerType;
	/**
	 * For the fold type, true while the web view is slid out of sight; the fold icon's click
	 * handler flips it when its animation ends.
	 */
	private boolean isFolded;

	/** 广告测试标志 */
	private boolean testAd;
	/**
	 * Notified only when the handler receives MSG_PRESENT_SCREEN.
	 */
	private WebViewLoadListener iWebViewLoadListener;

	/**
	 * XML inflation constructor; if any required attribute is missing or invalid, the view stays
	 * uninitialised and loadAd refuses to load.
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);

		InitAdviewByXml(context,attrs);
	}

	/**
	 * Reads adSize, adUnitId, adId and adBannerType from the library namespace, in that order. The
	 * first missing or unresolvable one logs a message and returns before any field is set.
	 */
	private void InitAdviewByXml(Context context, AttributeSet attrs){
		if(attrs == null) return;
		
		// Attributes are read from this namespace only; the same names under another prefix are
		// ignored.
		final String adViewNamespace = "http://schemas.android.com/apk/lib/com.altara.ads";

		AdSize adSize = null;
		String sizeString = attrs.getAttributeValue(adViewNamespace, "adSize");
		if (sizeString == null) {
			AdUtil.log("initWebViewWithXML, adView missing required XML attribute \"adSize\".");
			return;
		}

		// Only these four literal names map to an AdSize; any other string, including lowercase
		// forms, is rejected.
		if ("BANNER".equals(sizeString)) {
			adSize = AdSize.BANNER;
		} else if ("IAB_MRECT".equals(sizeString)) {
			adSize = AdSize.IAB_MRECT;
		} else if ("IAB_BANNER".equals(sizeString)) {
			adSize = AdSize.IAB_BANNER;
		} else if ("IAB_LEADERBOARD".equals(sizeString)) {
			adSize = AdSize.IAB_LEADERBOARD;
		} else {
			AdUtil.log("initWebViewWithXML, Invalid attribute \"adSize\" value in xml layout.");
			return;
		}

		String publisherId = attrs.getAttributeValue(adViewNamespace, "adUnitId");
		if (publisherId == null) {
			AdUtil.log("initWebViewWithXML, AdView missing required XML attribute \"adUnitId\".");
			return;
		}

		// Allow resources to be specified for ad unit ID.
		if (publisherId.startsWith("@string/")) {
			// This strips the "@string/" prefix from publisherId.
			String publisherIdString = publisherId.substring("@string/".length());
			// Resolves a value such as "@string/unit" as the resource "<package>:string/unit". The
			// final true follows references, so a string alias yields its target text.
			String packageName = context.getPackageName();
			TypedValue typedValue = new TypedValue();

			try {
				getResources().getValue(packageName + ":string/" + publisherIdString,
						typedValue, true);
			} catch (Resources.NotFoundException e) {
				AdUtil.log("initWebViewWithXML, Could not find resource for \"adUnitId\":" + publisherId);
				return;
			}
			if (typedValue.string == null) {
				AdUtil.log("initWebViewWithXML, \"adUnitId\" was not a string");
				return;
			}
			publisherId = typedValue.string.toString();
		}

		String adId = attrs.getAttributeValue(adViewNamespace, "adId");
		if (adId == null) {
			AdUtil.log("initWebViewWithXML, AdView missing required XML attribute \"adId\"");
			return;
		}

		// Allow resources to be specified for ad Id.
		if (adId.startsWith("@string/")) {
			// This strips the "@string/" prefix from adId.
			String adIdString = adId.substring("@string/".length());
			String packageName = context.getPackageName();
			TypedValue typedValue = new TypedValue();

			try {
				getResources().getValue(packageName + ":string/" + adIdString,
						typedValue, true);
			} catch (Resources.NotFoundException e) {
				AdUtil.log("initWebViewWithXML, Could not find resource for \"adId\":" + adId);
				return;
			}
			if (typedValue.string == null) {
				AdUtil.log("initWebViewWithXML, \"adId\" was not a string");
				return;
			}
			adId = typedValue.string.toString();
		}

		//find attr adBannerType
		String bannerTypeString = attrs.getAttributeValue(adViewNamespace, "adBannerType");
		if (bannerTypeString == null) {
			AdUtil.log("initWebViewWithXML, AdView missing required XML attribute \"adBannerType\".");
			return;
		}

		// Allow resources to be specified for adBannerType.
		if (bannerTypeString.startsWith("@string/")) {
			// This strips the "@string/" prefix from bannerTypeString.
			String bannerTypeStr = bannerTypeString.substring("@string/".length());
			String packageName = context.getPackageName();
			TypedValue typedValue = new TypedValue();

			try {
				getResources().getValue(packageName + ":string/" + bannerTypeStr,
						typedValue, true);
			} catch (Resources.NotFoundException e) {
				AdUtil.log("initWebViewWithXML,"
						+ "Could not find resource for \"adBannerType\":" + bannerTypeString);
				return;
			}
			if (typedValue.string == null) {
				AdUtil.log("initWebViewWithXML, \"adBannerType\" was not a string");
				return;
			}
			bannerTypeString = typedValue.string.toString();
		}

		// Only an Activity context is accepted, because the web view and its client are given the
		// activity; any other context leaves the view uninitialised.
		if(!(context instanceof Activity)) return;

		Activity activity = (Activity)context;

		iActivity = activity;
		iAdSize = adSize;
		iPublishId = publisherId;
		iAdId = adId;
		isReady = false;

		// A value such as "2" becomes BANNER_STYPE_FOLD. A non-numeric value makes parseInt throw
		// out of the constructor.
		iBannerType = Integer.parseInt(bannerTypeString);
		// This path accepts 0 to 2, so an XML value of 3 becomes BANNER_STYPE_NORMAL and always
		// goes through initView.
		if(iBannerType < 0 || iBannerType > 2){
		    iBannerType = BANNER_STYPE_NORMAL;
		}
		iAdContext = new AdContext(this);

		if (!checkPermission(activity, adSize, null)) {
			return;
		}
		iHandler = new AdMsgHandler();

	    initView(activity, iAdSize);

		iInited = true;
	}

	public void SetWebViewLoadListener(WebViewLoadListener listener){
		iWebViewLoadListener = listener;
	}

	/**
	 *
	 * @param activity
	 * @param adSize
	 * @param adUnitId
	 * @param adId
	 * @param aBannerType
	 * banner广告类型:BANNER_STYPE_NORMAL，BANNER_STYPE_CLOSE， BANNER_STYPE_FOLD，BANNER_STYPE_TIP
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId, String adId, int aBannerType){
		// The superclass gets the application context, and the activity is kept in iActivity for
		// the web view, its client and the close icon handler.
		super(activity.getApplicationContext());
		iActivity = activity;
		iAdSize = adSize;
		iPublishId = adUnitId;
		iAdId = adId;
		isReady = false;

		iBannerType = aBannerType;
		// Any type outside 0 to 3, for example -1 or 7, falls back to BANNER_STYPE_NORMAL.
		if(iBannerType < 0 || iBannerType > 3){
		    iBannerType = BANNER_STYPE_NORMAL;
		}
		iAdContext = new AdContext(this);

		if (!checkPermission(activity, adSize, null)) {
			return;
		}
		iHandler = new AdMsgHandler();

		// The tip type only gets its web view here; its close icon is created later through
		// CreateCloseIcon.
		if(iBannerType == AdView.BANNER_STYPE_TIP){
            initTipView(activity, iAdSize);
        }else{
            initView(activity, iAdSize);
        }

    	iInited = true;
	}

	/**
	 * Wraps AdUtil.checkPermission and logs when it fails. On false, both constructors return
	 * before iHandler and the views exist.
	 */
	private boolean checkPermission(Context context, AdSize adSize, AttributeSet attrs) {
        boolean ret = true;
        if (!AdUtil.checkPermission(context)) {
            AdUtil.log("You must have INTERNET and ACCESS_NETWORK_STATE permissions in AndroidManifest.xml.");
            ret = false;
        }
        return ret;
    }

	/**
	 * Cancels the refresh timer, then stops and destroys the web view.
	 */
	public void destroy(){
		AdUtil.log("AdView destory.");
		// Any exception is swallowed, including the one from a null iWebView when setup stopped
		// early.
		try {
			if(iRefreshTimer != null){
				iRefreshTimer.cancel();
			}
			iWebView.stopLoading();

			iWebView.destroy();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the web view and its client, and gives both the handler so they can report back
	 * through it. It then wraps the web view in iWebappLayout, which the fold and close icons are
	 * later added to.
	 */
	private void initWebView(Activity activity, AdSize adSize) {
		iWebView = new MyWebView(activity.getApplicationContext(), adSize, iHandler);
		iWebView.setAdActivity(activity);
		iWebView.setAdView(this);

		iWebViewClient = new MyWebViewClient(this, iHandler);
		iWebViewClient.setAdActivity(activity);
		iWebView.setWebViewClient(iWebViewClient);

		// The fold type starts hidden, and the first click on the fold icon reveals it.
		if(iBannerType == BANNER_STYPE_FOLD){
		    iWebView.setVisibility(View.INVISIBLE);
		}
		
		if (iBannerType == AdView.BANNER_STYPE_TIP) {
		    iWebView.setVisibility(View.VISIBLE);
		}

		// Converts the ad size from dp to pixels. For example, a width of 320 dp on a display with
		// density 2 becomes 640 px, and the web view gets exactly that size.
		int iX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        		adSize.getWidth(), activity.getResources().getDisplayMetrics());
		int iY = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				adSize.getHeight(), activity.getResources().getDisplayMetrics());

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// Must exist before initFoldIcon and initCloseIcon run, since both add their icons to this
		// layout.
		iWebappLayout = new FrameLayout(this.getContext());
		iWebappLayout.addView(iWebView,iX,iY);
		this.addView(iWebappLayout,rlp);
		AdUtil.log("initWebView, addView width:" + iX + ", height:"+iY);
	}

	/**
	 * Does nothing unless the type is BANNER_STYPE_FOLD. The icon stays invisible until
	 * MSG_PRESENT_SCREEN shows it.
	 */
	private void initFoldIcon(final Activity activity, final AdSize adSize) {
		if(iBannerType != BANNER_STYPE_FOLD) return;

		// Starts folded, matching the web view that initWebView made invisible for this type.
		isFolded = true;

		iFoldIcon = new ImageView(this.getContext());
		iFoldIcon.setImageBitmap(iAdContext.getBitmap("expand_off_up.png"));
	    iFoldIcon.setBackgroundColor(android.R.color.transparent);
		iFoldIcon.setVisibility(View.INVISIBLE);

		android.widget.FrameLayout.LayoutParams lParam =
				new android.widget.FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		lParam.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		iWebappLayout.addView(iFoldIcon, lParam);

		// Shows the down image while pressed and the up image for any other action, whatever
		// isFolded is. Returning false lets the click listener still fire.
		iFoldIcon.setOnTouchListener(new OnTouchListener(){
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    if(isFolded){
                        iFoldIcon.setImageBitmap(iAdContext.getBitmap("expand_off_down.png"));
                    }else{
                        iFoldIcon.setImageBitmap(iAdContext.getBitmap("expand_off_down.png"));
                    }
                }else{
                    if(isFolded){
                        iFoldIcon.setImageBitmap(iAdContext.getBitmap("expand_off_up.png"));
                    }else{
                        iFoldIcon.setImageBitmap(iAdContext.getBitmap("expand_off_up.png"));
                    }
                }
                return false;
            }
		});

		// Slides the web view horizontally by its own width; the direction depends on isFolded.
		iFoldIcon.setOnClickListener(new OnClickListener(){
		    @Override
		    public void onClick(View arg0) {

                int xStart = 0;// 原始X轴坐标0
                int yStart = xStart;// 原始Y轴坐标0
                int xEnd = 0;// 移动后X轴坐标
                int yEnd = 0;// 移动后Y轴坐标

                int viewWidth = iWebView.getWidth();

                // When folded, it moves from width to 0 and slides in from the right; with a width
                // of 640 that is 640→0. When unfolded, it moves from 0 to 640 and slides out.
                if (isFolded) {
                    xStart += viewWidth;
                } else {
                    xEnd += viewWidth;
                }

                AdUtil.log("iFold trans: x1=" + xStart + ", x2=" + xEnd
                        + ", y=" + yStart);
                TranslateAnimation animation = new TranslateAnimation(xStart, xEnd, yStart, yEnd);
                animation.setDuration(1000);//设置动画持续时间
                animation.setRepeatCount(0);//设置重复次数
                // Fill-after keeps the web view at the end offset. After folding it therefore
                // stays shifted off to the right rather than snapping back.
                animation.setFillAfter(true);
                animation.setFillBefore(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                        AdUtil.log("iFold trans start. isFolded=" + isFolded);
                        if (isFolded) {
                            iWebView.setVisibility(View.VISIBLE);
                        }
                    }
                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // The state flips only when the animation ends, so a click during the
                        // one-second animation still sees the old state.
                        isFolded = !isFolded;

                        if (isFolded) {
                            iFoldIcon.setImageBitmap(iAdContext.getBitmap("expand_off_up.png"));
                        } else {
                            iFoldIcon.setImageBitmap(iAdContext.getBitmap("expand_on_up.png"));
                        }
                        AdUtil.log("iFold trans end. isFolded=" + isFolded);

                    }
                });
                iWebView.startAnimation(animation);
                AdUtil.log("iFold animation will start...");
		    }

		});
	}

	/**
	 * Only the close and tip types get a close icon. For the tip type this runs from the handler
	 * after CreateCloseIcon.
	 */
	private void initCloseIcon(Activity activity, AdSize adSize) {
		if(!(
		   (iBannerType == BANNER_STYPE_CLOSE) ||
		   (iBannerType == AdView.BANNER_STYPE_TIP) ) ) {
			return;
		}

		iCloseIcon = new ImageView(this.getContext());
	    iCloseIcon.setBackgroundColor(android.R.color.transparent);

	    // The close type shows its icon only on MSG_PRESENT_SCREEN, while the tip type shows it at
	    // once.
	    if(iBannerType == BANNER_STYPE_CLOSE){
	        iCloseIcon.setVisibility(View.INVISIBLE);
	    }else{
	        iCloseIcon.setVisibility(View.VISIBLE);
	    }

        android.widget.FrameLayout.LayoutParams lParam =
        		new android.widget.FrameLayout.LayoutParams(
                                         ViewGroup.LayoutParams.WRAP_CONTENT,
                                         ViewGroup.LayoutParams.WRAP_CONTENT);
        lParam.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

        // The gravity set just above is overwritten here: tip icons sit at the top left and close
        // icons at the centre right.
        if (iBannerType == AdView.BANNER_STYPE_TIP) {
            iCloseIcon.setImageBitmap(iAdContext
                    .getBitmap("close_button_left.png"));
            lParam.gravity = Gravity.TOP | Gravity.LEFT;
        } else {
            iCloseIcon.setImageBitmap(iAdContext
                    .getBitmap("close_button_right.png"));
            lParam.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        }

		iWebappLayout.addView(iCloseIcon,lParam);

		// Hides the whole view first, then lets MSG_DISMISS_SCREEN cancel refreshes, notify the
		// listener and destroy the web view.
		iCloseIcon.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				AdView.this.setVisibility(View.GONE);
				Message msg = Message.obtain();
				msg.what = AdMsgHandler.MSG_DISMISS_SCREEN;
                iHandler.sendMessage(msg);
				AdUtil.log("AdView closed.");
			}
		});
	}

	/**
	 * Order matters: the web view and its layout must exist before the icons are added.
	 */
	private void initView(Activity activity, AdSize adSize) {
        initWebView(activity, iAdSize);
        initFoldIcon(activity, iAdSize);
        initCloseIcon(activity, iAdSize);
    }

	/**
	 * The tip type builds only the web view; its close icon comes later.
	 */
	private void initTipView(Activity activity, AdSize adSize) {
	    initWebView(activity, iAdSize);
	}

	//初始化tip广告类型的close button
	public void CreateCloseIcon(){
		// Posts rather than calling initCloseIcon directly, so the icon is built on the handler's
		// thread. This requires iHandler, which exists only if the permission check passed.
		Message msg = Message.obtain();
		msg.what = AdMsgHandler.MSG_CREATE_CLOSE_ICON;
		iHandler.sendMessage(msg);
	}

	public boolean isReady(){
		return isReady;
	}

	/**
	 * Requires a completed constructor; otherwise it only logs.
	 */
	public void loadAd(AdRequest adRequest) {

		if (!iInited) {
			AdUtil.log("-->adView not inited. loadAd fail.");
			return;
		}

		String url = iAdContext.getAdReqBaseUrl();

		String extParaString = adRequest.getAdReqParaString();
		// Extra parameters are joined with "&". A base ending in "?a=1" plus "b=2" gives
		// "?a=1&b=2", and an empty or null parameter string leaves the base unchanged.
		if (extParaString != null && extParaString.length() > 0) {
			url += "&" + extParaString;
		}
		iAdUrl = url;

		final String finalUrl = url;
		// The load runs on a new thread, and the result comes back as handler messages rather than
		// a return value.
		new Thread() {
			public void run() {
				if (iWebView != null) {
					iWebView.loadAdUrl(finalUrl);
				}
			}
		}.start();

	}

	/**
	 * Called from the refresh TimerTask. It repeats the last loadAd URL on a new thread and clears
	 * isReady until MSG_AD_READY arrives again.
	 */
	private void reload() {
		AdUtil.log("-->it's time. relad it. ");
		final String finalUrl = iAdUrl;
		new Thread() {
			public void run() {
				isReady = false;
				try {
					if (iWebView != null) {
						iWebView.stopLoading();
						iWebView.loadAdUrl(finalUrl);
					}
				} catch (Exception e) {
					// A failure here is reported to the listener as NO_FILL through the handler,
					// so the callback runs on the handler's thread.
					AdUtil.log("--> reload error . " + e.getMessage() + iBannerType);
					Message msg = Message.obtain();
					msg.what = AdMsgHandler.MSG_NO_FILLED;
					iHandler.sendMessage(msg);
				}
			}

		}.start();

	}

	@Override
	public void setAdListener(AdListener adListener) {
		iAdListener = adListener;
	}

	public AdListener getAdListener() {
		return iAdListener;
	}

	/**
	 * Cancels only the pending refresh task; the timer itself stays alive.
	 */
	@Override
	public void stopLoading() {
		if(iRefreshTask != null){
			iRefreshTask.cancel();
		}
		iWebView.stopLoading();
	}

	public AdSize getiAdSize() {
		return iAdSize;
	}

	public String getiAdId() {
		return iAdId;
	}

	/**
	 * Created with the no-argument constructor, so it uses the looper of the thread that built the
	 * AdView. Every listener callback and view change below runs on that thread.
	 */
	private final class AdMsgHandler extends Handler {
		public final static int MSG_NO_FILLED = 1;
		public final static int MSG_NETWORK_ERROR = 2;
		public final static int MSG_INTERNAL_ERROR = 3;
		public final static int MSG_AD_READY = 4;
		public final static int MSG_PRESENT_SCREEN = 5;
		public final static int MSG_DISMISS_SCREEN = 6;

		public final static int MSG_LEAVE_APP = 7;
		/**
		 * Carries the delay in seconds in arg1.
		 */
		private static final int MSG_REFRESH_AD = 8;
		private static final int MSG_STOP_REFRESH = 9;
		private static final int MSG_CREATE_CLOSE_ICON = 20;

		public AdMsgHandler() {
			super();
		}

		public AdMsgHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			AdUtil.log("-->handleMessage, msg.what:"+msg.what);
			switch (msg.what) {
            // Only this message sets isReady to true; reload and dismiss set it back to false.
            case MSG_AD_READY:
				isReady = true;

				if (iAdListener != null) {
					iAdListener.onReceiveAd(AdView.this);
				}
				break;
			case MSG_NO_FILLED:
				if (iAdListener != null) {
					iAdListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
				}
				break;
			case MSG_NETWORK_ERROR:
				if (iAdListener != null) {
					iAdListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NETWORK_ERROR);
				}
				break;
			case MSG_INTERNAL_ERROR:
				if (iAdListener != null) {
					iAdListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.INTERNAL_ERROR);
				}
				break;

            // Reveals the close or fold icon that its type created invisible, then notifies both
            // listeners.
            case MSG_PRESENT_SCREEN:

                if(iBannerType == BANNER_STYPE_CLOSE){
                    iCloseIcon.setVisibility(View.VISIBLE);
                }
                if(iBannerType == BANNER_STYPE_FOLD){
                    iFoldIcon.setVisibility(View.VISIBLE);
                }
                if(iAdListener != null){
                    iAdListener.onPresentScreen(AdView.this);
                }
                if (iWebViewLoadListener != null) {
					iWebViewLoadListener.onViewLoadFinished();
                }
                break;

            // After this the web view is destroyed, and a later load or reload will use that
            // destroyed instance.
            case MSG_DISMISS_SCREEN:
            	if(iRefreshTask != null){
            		iRefreshTask.cancel();
            	}
                if(iAdListener != null){
                	iAdListener.onDismissScreen(AdView.this);
                }

                if(iRefreshTimer != null){
                    iRefreshTimer.cancel();
                }

                iWebView.stopLoading();
                iWebView.destroy();

                isReady = false;
                break;
			case MSG_LEAVE_APP:
				if (iAdListener != null) {
					iAdListener.onLeaveApplication(AdView.this);
				}
				break;
			case MSG_REFRESH_AD:
				// The delay is read in seconds, so arg1 = 30 schedules reload after 30000 ms.
				int delay = msg.arg1;
				AdUtil.log("msg.arg1:" + msg.arg1);
				if(iRefreshTask != null){
					iRefreshTask.cancel();
				}
				iRefreshTask = new TimerTask(){

					@Override
					public void run() {
						reload();
					}

				};
				// A new Timer is made for each refresh message, and iRefreshTimer keeps only the
				// latest one.
				iRefreshTimer = new Timer();
				iRefreshTimer.schedule(iRefreshTask, delay * 1000);
				break;
			// Cancels the pending reload without touching the timer or the web view.
			case MSG_STOP_REFRESH:
				if(iRefreshTask != null){
					iRefreshTask.cancel();
				}
				break;

			// Runs the close icon setup requested by CreateCloseIcon, using the stored activity
			// and size.
			case MSG_CREATE_CLOSE_ICON:
				initCloseIcon(iActivity, iAdSize);
			    break;

			default:
			    break;
			}
		}
	}

	/**
	 * Logs the touch action, then leaves handling to RelativeLayout.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		AdUtil.log("Touch:" + event.getAction());
		AdUtil.log("Touch:" + event.getAction());
		return super.onTouchEvent(event);
	}

    public String getiPublishId() {
        return iPublishId;
    }

    public boolean isTestAd() {
        return testAd;
    }

    public void setTestAd(boolean testAd) {
        this.testAd = testAd;
    }

    public Activity getiActivity() {
        return iActivity;
    }

    public int getiBannerType() {
        return iBannerType;
    }

    public void setiBannerType(int iBannerType) {
        this.iBannerType = iBannerType;
    }

    public boolean isFolded() {
        return isFolded;
    }

    /**
     * Sets the flag only; the fold icon image and web view position do not change until the next
     * fold animation.
     */
    public void setFolded(boolean isFolded) {
        this.isFolded = isFolded;
    }
}
