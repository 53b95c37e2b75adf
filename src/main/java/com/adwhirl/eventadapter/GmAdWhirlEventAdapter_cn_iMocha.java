/*
 * Places an iMocha banner inside the AdWhirl layout and turns the banner's event codes into
 * rotation decisions. init builds, configures and attaches the view and starts its download, and
 * onEvent then reacts to the result. A shared fetch-done flag lets only the first result decide
 * the outcome: a success resets rollover and an error rolls over to the next network. Later
 * successes only count impressions.
 */
package com.adwhirl.eventadapter;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.eventadapter.GmAdWhirlEventHandler.GmEventADType;
import com.adwhirl.eventadapter.IGmAdWhirlEventAdapter.GmAdWhirlCustomEventAdapter;
import com.imocha.AdView;
import com.imocha.AdView.IMochaAdListener;
import com.imocha.AdView.IMochaAdListener.IMochaEventCode;
import com.imocha.AdView.IMochaAdType;
import com.imocha.IMochaAdView;

class GmAdWhirlEventAdapter_cn_iMocha extends GmAdWhirlCustomEventAdapter implements IMochaAdListener{

	private IMochaAdView mADView = null;

	public GmAdWhirlEventAdapter_cn_iMocha(AdWhirlLayout view, Object data) {
		super(view, data);
	}

	/**
	 * When there is no layout, nothing is created and mADView stays null, which dispose tolerates.
	 */
	protected void init(Object data) {
		
		AdWhirlLayout adLayout = this.getAdwhirlLayout();
		if(adLayout!=null) {
			Activity ac = getAdwhirlActivity();
			mADView =  new IMochaAdView(ac, IMochaAdType.BANNER, KuaishouAdapterData.getPublishID(GmEventADType.imocha,ac.getPackageName()));
			// Registering before downloadAd lets events from the download started below reach
			// onEvent.
			mADView.setIMochaAdListener(this);
			mADView.setUpdateTime(120);
			mADView.setRefresh(false);
			mADView.downloadAd();
			LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			adLayout.addView(mADView, lp);
			this.rotateThreadedDelayed();
			this.gmEventAdapterLog("imocha->rotateThreadedDelayed");
		}
	}
	
	@Override
	public void dispose() {
		AdWhirlLayout adLayout = getAdwhirlLayout();
		// The view may never have been created, so both checks are needed. The field is not
		// cleared here, so a repeated call repeats the removal.
		if(adLayout != null && mADView!=null) {
			mADView.setVisibility(View.GONE);
			mADView.setIMochaAdListener(null);
			adLayout.removeView(mADView);
		}
		super.dispose();
	}

	@Override
	public void onEvent(AdView ad, IMochaEventCode event) {
		
		Log.v("iMocha", event.getValue());
		// Any code not matched here, including startDownloadAd, is only logged.
		if(event == IMochaEventCode.adDownloadFinish) {
			gmEventAdapterLog("imocha->onEvent:adDownloadFinish");
				if(isActiveAdView(mADView)){
					if(!isAdFetchDone()){
						AdWhirlLayout adLayout = getAdwhirlLayout();
						// If the layout is gone, the first success still marks the fetch done but
						// counts no impression.
						if(adLayout!=null) {
							adLayout.adWhirlManager.resetRollover();
							countImpression();
						}
						setAdFetchDone(true);
						gmEventAdapterLog("imocha->resetRollover");
					}
					else{
						countImpression();
					}
				}
			
		} else if((event == IMochaEventCode.downloadError1) ||
				(event == IMochaEventCode.downloadError2) ||
				(event == IMochaEventCode.downloadError3) ||
				(event == IMochaEventCode.downloadError5))
		{
			gmEventAdapterLog("imocha->event:downloadError");
			// An error after a success is ignored because the flag is already set.
			if(isActiveAdView(mADView)){
				if(!isAdFetchDone()){
					this.doRollover();
					this.setAdFetchDone(true);		
					gmEventAdapterLog("imocha->doRollover");
				}
			}
		} else if(event == IMochaEventCode.startDownloadAd) {
			
		}
		
	}

}
