/*
 * Hosts a MobiSage banner in the AdWhirl layout and treats its show callback as the success signal
 * for rotation. init builds the banner, registers this adapter as its listener and attaches it.
 * The hide and update callbacks do nothing, so onMobiSageAdViewShow is the only path into the
 * rotation logic. The first show resets rollover and counts an impression, and later shows only
 * count impressions.
 */
package com.adwhirl.eventadapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.eventadapter.GmAdWhirlEventHandler.GmEventADType;
import com.adwhirl.eventadapter.IGmAdWhirlEventAdapter.GmAdWhirlCustomEventAdapter;
import com.mobisage.android.IMobiSageAdViewListener;
import com.mobisage.android.MobiSageAdBanner;

class GmAdWhirlEventAdapter_cn_mobisage extends GmAdWhirlCustomEventAdapter implements IMobiSageAdViewListener {

	private MobiSageAdBanner mADView = null;

	public GmAdWhirlEventAdapter_cn_mobisage(AdWhirlLayout view, Object data) {
		super(view, data);
	}

	protected void init(Object data) {
		AdWhirlLayout adLayout = this.getAdwhirlLayout();
		// If there is no layout, the banner is never created and dispose finds mADView null.
		if(adLayout!=null) {
			Activity ac = getAdwhirlActivity();
			
	        mADView = new MobiSageAdBanner(ac, KuaishouAdapterData.getPublishID(GmEventADType.mobisage,ac.getPackageName()), null, null);  
	        mADView.setMobiSageAdViewListener(this);
	        mADView.setAdRefreshInterval(0);
	        mADView.setAnimeType(1);
			LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			mADView.setLayoutParams(lp);
			adLayout.addView(mADView, lp);
			this.rotateThreadedDelayed();
			this.gmEventAdapterLog("mobisage->rotateThreadedDelayed");
		}
	}
	
	@Override
	public void dispose() {
		AdWhirlLayout adLayout = getAdwhirlLayout();
		if(adLayout != null && mADView!=null) {
			mADView.setVisibility(View.GONE);
			adLayout.removeView(mADView);
			// Nulling the field lets a repeated dispose skip the removal.
			mADView = null;
		}
		super.dispose();
	}

	@Override
	public void onMobiSageAdViewHide(Object arg0) {
		return;
	}

	@Override
	public void onMobiSageAdViewShow(Object arg0) {
		this.gmEventAdapterLog("mobisage->onMobiSageAdViewShow");
		if(isActiveAdView(mADView)){
			// The flag confines the rollover reset to the first show for the active view.
			if(!this.isAdFetchDone()){
				AdWhirlLayout adLayout = getAdwhirlLayout();
				// With no layout, the first show marks the fetch done without counting an
				// impression.
				if(adLayout!=null) {
					adLayout.adWhirlManager.resetRollover();
					countImpression();
				}
				this.setAdFetchDone(true);
				this.gmEventAdapterLog("mobisage->resetRollover");
			}else{
				countImpression();
			}
		}

	}

	@Override
	public void onMobiSageAdViewUpdate(Object arg0) {
		
	}


}
