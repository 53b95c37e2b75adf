/*
 * Defines what the handler can do to an ad network adapter, and a base class that holds the layout
 * only weakly. Subclasses report results back through the layout calls. Each of those calls does
 * nothing once the layout is gone, whether through dispose or garbage collection.
 */
package com.adwhirl.eventadapter;

import android.app.Activity;
import android.view.View;

import com.adwhirl.AdWhirlLayout;
import com.allavel.common.Log;

import java.lang.ref.WeakReference;

/**
 * An ad network's adapter inside the AdWhirl layout, made by GmAdWhirlEventHandler.
 */
public interface IGmAdWhirlEventAdapter {

	void dispose();

	/**
	 * Base of the app's adapters. The handler calls init after construction, so the subclass
	 * fields are set up by then; the adapter reports back to the layout through doRollover,
	 * countImpression and rotateThreadedDelayed.
	 */
	abstract class GmAdWhirlCustomEventAdapter implements IGmAdWhirlEventAdapter {
		/**
		 * Weak, so a kept adapter does not keep the layout and its activity alive.
		 */
		private final WeakReference<AdWhirlLayout> layoutReference;
		private boolean adFetchDone;

		public GmAdWhirlCustomEventAdapter(AdWhirlLayout layout, Object data) {
			layoutReference = new WeakReference<AdWhirlLayout>(layout);
		}

		protected abstract void init(Object data);

		public AdWhirlLayout getAdwhirlLayout() {
			return layoutReference.get();
		}

		public Activity getAdwhirlActivity() {
			AdWhirlLayout layout = getAdwhirlLayout();
			// Null when the layout has been cleared or collected; otherwise it is whatever the
			// layout's activityReference still holds, which may also be null.
			return layout == null ? null : layout.activityReference.get();
		}

		public boolean isAdFetchDone() {
			return adFetchDone;
		}

		public void setAdFetchDone(boolean done) {
			adFetchDone = done;
		}

		/**
		 * Only GONE counts as inactive; an INVISIBLE view is still active.
		 */
		protected boolean isActiveAdView(View view) {
			return view != null && view.getVisibility() != View.GONE;
		}

		protected final void gmEventAdapterLog(String msg) {
			Log.d("AdWhirl", getClass().getSimpleName() + ": " + msg);
		}

		/** After this the adapter no longer reaches the layout. */
		public void dispose() {
			layoutReference.clear();
		}

		public void doRollover() {
			AdWhirlLayout layout = getAdwhirlLayout();
			if (layout != null) {
				layout.rollover();
			}
		}

		public void countImpression() {
			AdWhirlLayout layout = getAdwhirlLayout();
			if (layout != null) {
				layout.countImpression();
			}
		}

		public void rotateThreadedDelayed() {
			AdWhirlLayout layout = getAdwhirlLayout();
			if (layout != null) {
				layout.rotateThreadedDelayed();
			}
		}
	}
}
