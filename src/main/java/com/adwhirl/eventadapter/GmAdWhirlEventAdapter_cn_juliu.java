/*
 * Shows a banner from the com.altara.ads library inside the AdWhirl layout and maps its listener
 * callbacks onto AdWhirl rotation. init creates and attaches the view, then loads it with a
 * default AdRequest. Only onReceiveAd and onFailedToReceiveAd have effects. A fetch-done flag lets
 * only the first outcome reset rollover or trigger rollover, while later received ads just count
 * impressions. dispose detaches and destroys the view.
 */
package com.adwhirl.eventadapter;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.eventadapter.GmAdWhirlEventHandler.GmEventADType;
import com.adwhirl.eventadapter.IGmAdWhirlEventAdapter.GmAdWhirlCustomEventAdapter;
import com.altara.ads.Ad;
import com.altara.ads.AdListener;
import com.altara.ads.AdRequest;
import com.altara.ads.AdRequest.ErrorCode;
import com.altara.ads.AdSize;
import com.altara.ads.AdView;

class GmAdWhirlEventAdapter_cn_juliu extends GmAdWhirlCustomEventAdapter implements AdListener{
	private AdView mADView;

	public GmAdWhirlEventAdapter_cn_juliu(AdWhirlLayout view, Object data) {
		super(view, data);
	}

	protected void init(Object data) {
		this.gmEventAdapterLog("juliu->init");
		// Without a layout, no view is built and mADView stays null, so dispose skips its cleanup.
		AdWhirlLayout adLayout = this.getAdwhirlLayout();
		if(adLayout !=null) {
			mADView = new AdView(this.getAdwhirlActivity(), AdSize.BANNER, "01234567890",  KuaishouAdapterData.getPublishID(GmEventADType.juliu,getAdwhirlActivity().getPackageName()), AdView.BANNER_STYPE_NORMAL);
			mADView.setAdListener(this);
			LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			// The view is added before loadAd, so it is already in the layout when a callback
			// arrives.
			adLayout.addView(mADView, lp);
			AdRequest request = new AdRequest();
			mADView.loadAd(request);
			this.rotateThreadedDelayed();
			this.gmEventAdapterLog("juliu->rotateThreadedDelayed");
		}
	}
	
	@Override
	public void dispose() {

		this.gmEventAdapterLog("juliu->dispose");
		AdWhirlLayout adLayout = getAdwhirlLayout();
		if(adLayout != null && mADView!=null) {
			mADView.setVisibility(View.GONE);
			mADView.setAdListener(null);
			adLayout.removeView(mADView);	
			mADView.destroy();
			// Clearing the field makes a second dispose skip removal and destroy.
			mADView = null;
			this.gmEventAdapterLog("juliu->removed");
		}
		super.dispose();
	}

	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, ErrorCode errorCode) {
		this.gmEventAdapterLog("juliu->onFailedToReceiveFreshAd");
		// Only the first failure for the active view rolls over. A failure after a success finds
		// the flag set and does nothing.
		if(isActiveAdView(mADView)){
			if(!this.isAdFetchDone()){
				this.doRollover();
				this.setAdFetchDone(true);		
				this.gmEventAdapterLog("juliu->doRollover");
			}	
		}
	}

	@Override
	public void onFullScreenAdFinished() {
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}

	@Override
	public void onPresentScreen(Ad ad) {
	}

	@Override
	public void onReceiveAd(Ad ad) {
		this.gmEventAdapterLog("juliu->onReceivedFreshAd");
		if(isActiveAdView(mADView)){
			if(!this.isAdFetchDone()){
				AdWhirlLayout adLayout = getAdwhirlLayout();
				// If the layout is gone, the first ad still marks the fetch done but counts no
				// impression.
				if(adLayout!=null) {
					adLayout.adWhirlManager.resetRollover();
					countImpression();
				}
				this.setAdFetchDone(true);
				this.gmEventAdapterLog("juliu->resetRollover");
			}else{
				// Ads received after the first one only add impressions.
				countImpression();
			}
		}
	}
}
