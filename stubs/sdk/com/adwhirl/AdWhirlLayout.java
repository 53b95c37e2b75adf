/*
 * Stand-in for the outside AdWhirl mediation SDK's layout: no config server and no impression
 * pings. Its AdWhirlManager holds the rations; each names a public no-arg method of the registered
 * AdWhirlInterface, called on the main thread. A rotation is due every cycle, and rollover calls
 * the next ration at once.
 */
package com.adwhirl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

public class AdWhirlLayout extends RelativeLayout {

	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	public WeakReference<Activity> activityReference;
	public AdWhirlManager adWhirlManager;
	private AdWhirlInterface adWhirlInterface;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable rotate = new Runnable() {
		public void run() {
			handle(adWhirlManager.getRation());
		}
	};

	public AdWhirlLayout(Activity activity, String keyAdWhirl) {
		super(activity);
		activityReference = new WeakReference<Activity>(activity);
		adWhirlManager = new AdWhirlManager(keyAdWhirl);
		// the first ration, once the app has set its interface
		handler.post(rotate);
	}

	public void setAdWhirlInterface(AdWhirlInterface adWhirlInterface) {
		this.adWhirlInterface = adWhirlInterface;
	}

	public void rotateThreadedDelayed() {
		handler.removeCallbacks(rotate);
		handler.postDelayed(rotate, adWhirlManager.cycleTime * 1000L);
	}

	public void rollover() {
		final String ration = adWhirlManager.getRollover();
		if (ration != null) {
			handler.post(new Runnable() {
				public void run() {
					handle(ration);
				}
			});
		}
	}

	public void countImpression() {
		Log.d("AdWhirl", "impression " + adWhirlManager.keyAdWhirl);
	}

	private void handle(String ration) {
		Activity activity = activityReference.get();
		if (adWhirlInterface == null || activity == null || activity.isFinishing()) {
			return;
		}
		try {
			adWhirlInterface.getClass().getMethod(ration).invoke(adWhirlInterface);
		} catch (Exception e) {
			Log.e("AdWhirl", "ration " + ration, e);
		}
	}
}
