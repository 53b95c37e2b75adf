/*
 * Shows a small tip ad that slides into the bottom-right corner of an activity once its AdView
 * finishes loading. ShowAd tears down any earlier tip, builds an AdView of the tip type and starts
 * its load. The AdView reports back through onViewLoadFinished, which posts message 1 to the
 * handler for the first load only. The handler wraps the view in a FrameLayout laid over the
 * activity content, slides it in from the screen's far corner over six seconds and adds a close
 * icon when the slide ends. isFirstShowTip gates this: destroy clears it, so a late load callback
 * shows nothing.
 */
package com.altara.ads;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.altara.ads.internal.AdUtil;

import java.util.HashMap;

public class AdTipView implements WebViewLoadListener {

    HashMap<String, String> baseUrlInfos;

    Activity     activity;
    AdView       tipView;
    /**
     * Created with this object, so it is bound to the Looper of the constructing thread, and the
     * tip's views are built on that thread.
     */
    AdMsgHandler handler=new AdMsgHandler();
    boolean      isFirstShowTip=true;    
    AdListener   adTipListener;
    AdRequest    adRequest;   
    AdSize           adSize;
    /**
     * Converted tip size, computed in each ShowAd and used as the tip's child size in the frame.
     */
    int               w,h;
    
    FrameLayout    iWebappLayout;

    // 用户传入参数
    public AdTipView(String adUnitId, String adId, AdSize adSize) {
        // adSize must be non-null, as its toString is stored right away.
        this.adSize=adSize;
        baseUrlInfos = new HashMap<String, String>();
        baseUrlInfos.put("AD_ID", adId);
        baseUrlInfos.put("AD_SIZE", adSize.toString());
        baseUrlInfos.put("PUBLISH_ID", adUnitId);
    }
    
    /**
     * Also before the tip has been shown: a load still in flight then no longer shows it.
     */
    public void destroy(){
        isFirstShowTip=false;
        // Drops a display message that was posted but not yet handled.
        handler.removeMessages(1);
        if(iWebappLayout!=null){
            iWebappLayout.removeAllViews();            
        }
        if(tipView!=null)
            tipView.destroy();
    }

    public void ShowAd(Activity paramActivity, AdListener listener, AdRequest request) {
         
        // A second ShowAd replaces the tip shown before.
        destroy();
        // destroy cleared the flag, so it is set again to let this load show the tip.
        isFirstShowTip=true;
        adTipListener=listener;
        activity=paramActivity;
        this.adRequest=request;
        
        w=AdUtil.GetRealLength(activity, adSize.getWidth());
        h=AdUtil.GetRealLength(activity, adSize.getHeight());  
        
        String adId = this.baseUrlInfos.get("AD_ID").toString();
        String publishId = this.baseUrlInfos.get("PUBLISH_ID").toString();
        
        // 3: tip ad type
        this.tipView = new AdView(paramActivity,adSize, publishId, adId,AdView.BANNER_STYPE_TIP);
        
        if (this.adTipListener != null) {
            this.tipView.setAdListener(this.adTipListener);
        }
        
        // Makes onViewLoadFinished below trigger the first display.
        this.tipView.SetWebViewLoadListener(this);
        this.tipView.loadAd(request);
    }

    public void onViewLoadFinished() {
        // Only the first callback after ShowAd adds the layout; later calls do nothing until
        // ShowAd resets the flag.
        if (this.isFirstShowTip) {
            AdUtil.log("-->onViewLoadFinished ShowTipView");
            // View work is posted to the handler, so it runs on that handler's thread whichever
            // thread reports the load.
            Message msg = Message.obtain();
            msg.what = 1;
            this.handler.sendMessage(msg);
            this.isFirstShowTip = false;
        }
    }

    private final class AdMsgHandler extends Handler {
        private AdMsgHandler() {
        }

        public void handleMessage(Message msg) {          
            switch (msg.what) {
            case 1:

                iWebappLayout = new FrameLayout(AdTipView.this.activity);
                // The tip takes w by h inside a frame that wraps its content.
                iWebappLayout.addView(AdTipView.this.tipView, w, h);

                FrameLayout.LayoutParams bottomRightParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                bottomRightParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                // addContentView lays the frame over the existing content, anchored bottom-right
                // by its gravity.
                AdTipView.this.activity.addContentView(iWebappLayout,
                        bottomRightParams);
              
                Rect rect=AdUtil.GetScreenRect(activity);
                int x= rect.width();
                int y=rect.height();

               // Offsets are in pixels from the laid-out spot: on a 1080 by 1920 screen it starts
               // 1080 right and 1920 down, off-screen, and ends in place.
               TranslateAnimation animation1 = new TranslateAnimation(x, 0, y, 0);
               animation1.setDuration(6000);
               animation1.setRepeatCount(0);
               // fillBefore applies the off-screen start before the slide begins, and fillAfter
               // keeps the final position after it ends.
               animation1.setFillAfter(true);
               animation1.setFillBefore(true);   
            
               
               animation1.setAnimationListener(new Animation.AnimationListener() {
                   @Override
                   public void onAnimationEnd(Animation arg0) {
                       // The close icon appears only once the slide-in has finished.
                       tipView.CreateCloseIcon();
                   }
                   @Override
                   public void onAnimationRepeat(Animation arg0) {    
                   }
                   @Override
                   public void onAnimationStart(Animation arg0) { 
                   }
                }); 
               iWebappLayout.startAnimation(animation1);
                break;
            default:
                break;
            }
        }
    }
}
