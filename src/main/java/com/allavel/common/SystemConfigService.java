/*
 * Binding starts the configuration load on a new thread and returns at once; the returned binder
 * offers no calls of its own.
 */
package com.allavel.common;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Loads the system configuration in the background for the screen that binds it.
 */
public class SystemConfigService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		new Thread(new Runnable() {
			public void run() {
				// Runs off the binding thread because SystemConfigs.instance fetches over the
				// network while holding its lock.
				SystemConfigs.instance(getApplication());
			}
		}).start();
		return new Binder();
	}
}
