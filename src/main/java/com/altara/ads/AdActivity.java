/*
 * Full-screen activity that carries out an ad click. launchAdActivity packs a BundleData into an
 * intent extra and starts this activity; onCreate reads that bundle and hands it to Process. For
 * action "itent", Process reads the m, a and u params and fires the matching system intent: market
 * page, view, dial, SMS, email chooser or geo map. Every case except "webapp" returns true, so
 * onCreate finishes at once. "webapp" instead builds a black frame holding a web view and a close
 * button, slides it up, loads the url, and on close slides it down before finishing.
 */
package com.altara.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.altara.ads.internal.AdUtil;
import com.altara.ads.internal.BundleData;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AdActivity extends Activity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, View.OnClickListener {

	private static final String INTENT_ACTION_PARAM = "i";
	private static final String TYPE_PARAM = "m";
	private static final String URL_PARAM = "u";
	private static final String BASE_URL_PARAM = "baseurl";
	private static final String HTML_PARAM = "html";
	private static final String ORIENTATION_PARAM = "o";
	    private int maxTime;
	    private int minTime;
	    private Timer timer;
	    private TimerTask task;
	 /**
	  * Root of the webapp view: showWebapp sets it and the close button's listener animates it.
	  * onCreate nulls it before Process runs.
	  */
	 private FrameLayout iWebappLayout;

    /**
     * Sets title-less full-screen window flags and builds a transparent, JavaScript-enabled web
     * view; requestWindowFeature must come before any content view is set.
     */
    public void ShowAd(AdRequest request){

        // Remove the default title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Remove notification bar
        this.getWindow()
                .setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final WebView aWebView = new WebView(this);
        // Zero is a fully transparent color, and scrollbar style 0 is the inside-overlay style, so
        // the bars draw over the content without taking space.
        aWebView.setBackgroundColor(0);
        aWebView.setScrollBarStyle(0);
        // WebSetting
        WebSettings webSetting = aWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
    }

	 public static void launchAdActivity(Activity activity,
	            BundleData bundleData) {

	        // Intent configuration
	        Intent aIntent = new Intent(activity.getApplicationContext(),
	                AdActivity.class);
	        // onCreate reads the bundle back with getBundleExtra under this exact key, so the two
	        // strings must stay identical.
	        aIntent.putExtra("com.altara.ads.AdOpener", bundleData.createBundle());

	        // Start the AdActivity
	        activity.startActivity(aIntent);

	        Integer.valueOf(Build.VERSION.SDK).intValue();

	    }

	/**
	 * Finishes on any click routed to the activity itself; the webapp close button has its own
	 * listener instead.
	 */
	@Override
	public void onClick(View view) {
		finish();
	}

	@Override
	public void onCompletion(MediaPlayer mediaplayer) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The bundle that launchAdActivity stored under the matching key.
		Bundle bundle = getIntent().getBundleExtra("com.altara.ads.AdOpener");
		iWebappLayout = null;
		// Process returns false only for the webapp action, whose view must stay on screen;
		// otherwise the activity closes right after the external intent has been started.
		if (Process(bundle))
	        finish();
		
	}

	// Returns true when the activity should be closed right away
	private boolean Process(Bundle bundle) {
    	
        // Starts as true so that every branch except webapp, and any unmatched action, ends with a
        // request to finish. Each a value matches at most one of the if blocks below, since the
        // strings compared all differ.
        boolean bFlag = true;
        String sActionType = bundle.getString("action");
        HashMap<String,String> params = (HashMap<String,String>)bundle.getSerializable("params");

        if(sActionType!=null){
        	// Only the action spelled "itent", in any letter case, is handled; any other action,
        	// or none, falls through to return true.
        	if(sActionType.equalsIgnoreCase("itent")){
        		
        		// m is read here only for logging; the branches below use a and u.
        		String m = params.get("m");
        		String a  = params.get("a");
        		String u = params.get("u");
        		
        		AdUtil.log("Process, m:",m);
        		AdUtil.log("Process, a:",a);
        		AdUtil.log("Process, u:",u);
        		
        		//应用推荐
                if (a!=null&&a.equalsIgnoreCase("store")){
                	String packagename = u;
                	 Uri uri = Uri.parse("market://details?id="+packagename);
                	 Intent it = new Intent(Intent.ACTION_VIEW, uri);
                	 startActivity(it);
                }
                //视频全屏显示
                if (a!=null&&a.equalsIgnoreCase("video")){
               	 // video, web and install each hand the raw u to ACTION_VIEW and let the system
               	 // choose the app.
               	 Uri uri = Uri.parse(u);
               	 Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
               	 startActivity(intent);
                }
                //通用网页
                 if (a!=null&&a.equalsIgnoreCase("web")){
                	 Uri uri = Uri.parse(u);
                	 Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
                 	 startActivity(intent);
                }
                //通用网页
                 if (a!=null&&a.equalsIgnoreCase("webapp")){
                	 // Keeps the activity open, because the webapp view closes itself through its
                	 // close button.
                	 this.showWebapp(u);
                	 bFlag = false;
                }
                //自动安装
                 if (a!=null&&a.equalsIgnoreCase("install")){
                	 Uri uri = Uri.parse(u);
                	 Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
                 	 startActivity(intent);
                }
                //拨打电话
                 if (a!=null&&a.equalsIgnoreCase("call")){
                	String call_url = u; 
                	// Adds the tel: scheme when it is missing, so "5551234" becomes tel:5551234;
                	// ACTION_DIAL only fills in the dialer and does not place the call.
                	if(!u.startsWith("tel:")){
                		call_url = "tel:"+call_url;
                	}
                	 Uri uri = Uri.parse(call_url);
                	 Intent intent = new Intent(Intent.ACTION_DIAL, uri);  
                 	 startActivity(intent);
                }
                 //发送短信
                  if (a!=null&&a.equalsIgnoreCase("sms")){
                	 String recipient  = "";
                	 String body = "";
                 	 // u reads "recipient,body…": the first part is the recipient and the rest is
                 	 // rejoined with commas, so "123,hi,there" gives recipient 123 and body
                 	 // "hi,there".
                 	 String[] s_list = u.split(",");
                 	 if(s_list != null&&s_list.length>0){
                 		recipient = s_list[0];
                 	 }
                 	 if(s_list != null&&s_list.length>1){
                 		for(int i=1;i<s_list.length;i++){
                 			if(i==1){
                 				body += s_list[i];
                 			}else{
                 				body += ","+s_list[i];
                 			}
                 		}
                 	 }
                 	 String smsto = "smsto:"+recipient;
                 	 Uri uri = Uri.parse(smsto);
                 	 Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                 	 it.putExtra("sms_body", body);
                 	 startActivity(it);
                }
                  if (a!=null&&a.equalsIgnoreCase("email")){
                 	 String to = "";
                 	 String subject = "";
                 	 String body = "";
                 	 // u reads "to,subject,body…": "addr,Hi,x,y" gives recipient addr, subject Hi
                 	 // and body "x,y", with the commas inside the body restored.
                 	 String[] s_list = u.split(",");
                 	 if(s_list != null&&s_list.length>0){
                 		 to = s_list[0];
                 	 }
                 	 if(s_list != null&&s_list.length>1){
                		 subject = s_list[1];
                 	 }
                 	 if(s_list != null&&s_list.length>2){
                 		for(int i=2;i<s_list.length;i++){
                 			if(i==2){
                 				body += s_list[i];
                 			}else{
                 				body += ","+s_list[i];
                 			}
                 		}
                 	 }
                 	 AdUtil.log("Process, to:",to);
                 	Intent emailIntent = new Intent(Intent.ACTION_SEND);   
                 	String[] aEmailList = new String[] { to };   
                 	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,   
                	   aEmailList);    
                 	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);   
                 	emailIntent.setType("text/plain");   
                 	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);   
                 	// The chooser lets the user pick which app sends the message; the text/plain
                 	// type limits the apps offered.
                 	startActivity(Intent.createChooser(emailIntent, "请选择邮箱:"));   
                }
                //内置地图
                  if (a!=null&&a.equalsIgnoreCase("map")){
                 	 String lon  = "";
                 	 String lat = "";
                 	 String td = "";
                  	 String[] s_list = u.split(",");
                  	 // With fewer than two comma-separated parts there is no coordinate pair, so
                  	 // Process returns true and the activity simply closes.
                  	 if(s_list == null||s_list.length<2){
                  		 return bFlag;
                  	 }
                  	 if(s_list != null&&s_list.length>0){
                  		lon = s_list[0];
                  	 }
                  	 if(s_list != null&&s_list.length>1){
                  		lat = s_list[1];
                  	 }
                  	 if(s_list != null&&s_list.length>2){
                  		for(int i=2;i<s_list.length;i++){
                  			if(i==s_list.length-1){
                  				td += s_list[i];
                  			}else{
                  				td += ","+s_list[i];
                  			}
                  		}
                  	 }
                  	 // Only the first two parts reach the URI, so "a,b,rest" gives geo:a,b.
                  	 String geo = "geo:"+lon+","+lat;
                  	 Uri uri = Uri.parse(geo);
                  	 Intent it = new Intent(Intent.ACTION_VIEW, uri);
                  	 startActivity(it);
                 }
                 
                 
        	}
        }

        return bFlag;
    
    };

	/**
	 * Decodes a PNG packed as a classpath resource, so no Android resource id is needed; the
	 * stream is closed in finally whether or not decoding succeeds.
	 */
	private Bitmap getBitmapFromClass(String path)
    {
        InputStream inputstream = getClass().getResourceAsStream(path);
        Bitmap bitmap;
        try
        {
            bitmap = BitmapFactory.decodeStream(inputstream);
        }
        finally
        {
            try
            {
                inputstream.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        return bitmap;
    }
	//显示WebAPP 广告
    private void showWebapp(final String url){
    	// Remove the default title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Remove notification bar
        this.getWindow()
                .setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // showWebapp runs inside onCreate before any setContentView, which the window feature
        // request above requires. The web view stays blank until the entry slide ends.
        final WebView aWebView = new WebView(this);
        aWebView.setBackgroundColor(0);
        aWebView.setScrollBarStyle(0);
        // WebSetting
        WebSettings webSetting = aWebView.getSettings();
	    // 对Js的支持
	    webSetting.setJavaScriptEnabled(true);
	    
	    // Close button image
        Bitmap adCloseButtonImage = this
                .getBitmapFromClass("/com/altara/ads/internal/res/browser_close.png");
        // Close button , back button
        final ImageButton aCloseButton = new ImageButton(this);
        aCloseButton.setImageBitmap(adCloseButtonImage);
        aCloseButton.setPadding(0, 0, 0, 0);
        aCloseButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        // Hidden until the entry slide ends, so the exit animation cannot start while the entry
        // animation is still running.
        aCloseButton.setVisibility(View.INVISIBLE);
        aCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	// Get screen size
    			Rect rect = AdUtil.GetScreenRect(AdActivity.this);
    			// Exit slides the layout down by one screen height over 1000 ms and finishes the
    			// activity when it ends; on an 800 px tall screen it moves from y 0 to 800.
    			int u_h = rect.height();

    			// Exit animation
    			TranslateAnimation ta = new TranslateAnimation(0,0,0, u_h);
    			ta.setDuration(1000);
    			ta.setRepeatCount(0);
    			// Hides the button as soon as the exit starts; an invisible view takes no clicks,
    			// so a second tap cannot restart the exit.
    			ta.setAnimationListener(new TranslateAnimation.AnimationListener() {
    				@Override
    				public void onAnimationStart(Animation animation) {
    					// Hide the close button , back button
    					aCloseButton.setVisibility(View.INVISIBLE);
    				}
    				@Override
    				public void onAnimationRepeat(Animation animation) {

    				}
    				@Override
    				public void onAnimationEnd(Animation animation) {
    					// Activity will be closed
    	            	AdActivity.this.finish();
    				}
    			});

    			// Start the animation
    			iWebappLayout.setAnimation(ta);
    			iWebappLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
    			ta.startNow();
            	
            	
            }
        });
        
     // --------- Add all views --------- //
        
        // Layout , background
        iWebappLayout = new FrameLayout(this);
        // Web background color
        iWebappLayout.setBackgroundColor(android.graphics.Color.BLACK);
        // The web view is added first and the button second, and FrameLayout draws later children
        // on top, so the button overlays the page at the top-left.
        iWebappLayout.addView(aWebView);
        ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        iWebappLayout.addView(aCloseButton, lp1);
        setContentView(iWebappLayout);

		// Get screen size
		Rect rect = AdUtil.GetScreenRect(this);
		// Entry starts one screen height below its place and slides to 0; on an 800 px screen the
		// layout rises from y 800 to 0 over 1000 ms.
		int u_h = rect.height();

		// Start animation , slides up from the bottom
		TranslateAnimation ta1 = new TranslateAnimation(0,0, u_h, 0);
		ta1.setDuration(1000);
		ta1.setRepeatCount(0);
		// The url is loaded only once the slide has ended, and the close button becomes usable at
		// that same moment.
		ta1.setAnimationListener(new TranslateAnimation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			@Override
			public void onAnimationEnd(Animation animation) {

				// Load, on the main thread as the web view requires
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						aWebView.loadUrl(url);
					}
				});

				// Show close button
				aCloseButton.setVisibility(View.VISIBLE);
			}
		});
		
		iWebappLayout.setAnimation(ta1);
		ta1.startNow();
    }
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {

	}

	/**
	 * Returning true marks the error as handled, so the player does not go on to call
	 * onCompletion; the activity simply closes.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		finish();
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	public void setTimer(Timer timer) {
        this.timer = timer;
    }

    public Timer getTimer() {
        return timer;
    }

    public void setTask(TimerTask task) {
        this.task = task;
    }

    public TimerTask getTask() {
        return task;
    }
}
