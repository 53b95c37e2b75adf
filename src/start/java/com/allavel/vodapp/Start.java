/*
 * Starts the stub server and the launcher activity under Robolectric, then wires in the first
 * tab's activity and renders the screen. The helpers pump the main looper in small steps while
 * real time passes, so background threads progress and their posted work then runs on the main
 * thread. waitForQueued waits for queued work without running it. bindDownloadService and showTabs
 * do what Android would do for the app, and the other tests use these helpers as well.
 */
package com.allavel.vodapp;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import stubserver.StubServer;

/**
 * The start: the replacement server, then the app as Android would start it from its launcher icon,
 * with Robolectric as the host. It waits for the welcome page to close and the first tab's list to
 * load, prints the texts on the screen and writes a picture of it to target/start.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/** Lets background work and the main thread's queue run for that long. */
	public static void run(long millis) throws InterruptedException {
		// Steps are whole 100 ms units, so 250 ms runs three steps: t = 0, 100 and 200.
		for (long t = 0; t < millis; t += 100) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Lets background work and the main thread's queue run until done, for ten seconds at most; says if it is. */
	public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		// 200 steps of 50 ms bound the wait at about ten seconds.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// Checked once more, so the result reflects the state after the last pump.
		return done.getAsBoolean();
	}

	/** Waits, without running it, until background work has queued something for the main thread, for ten seconds at most. */
	public static void waitForQueued() throws InterruptedException {
		// isIdle is true while nothing is due, so the loop ends as soon as a message is queued,
		// leaving it unrun for the caller.
		for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(50);
		}
	}

	/** The host's part: the download service that the app binds runs in this process; returns it. */
	public static DownloadService bindDownloadService() {
		Application app = RuntimeEnvironment.getApplication();
		DownloadService service = Robolectric.setupService(DownloadService.class);
		// Any bindService to DownloadService now gets this service's own binder, so the app talks
		// to this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
		return service;
	}

	/** Puts the tabs' indicators in the tab strip, as Android's TabHost does; Robolectric's keeps them beside it. */
	static void showTabs(TabHost tabs) {
		// Walks backward so removeViewAt does not shift children not yet visited.
		for (int i = tabs.getChildCount() - 1; i >= 0; i--) {
			View indicator = tabs.getChildAt(i);
			// The child that contains the tabs widget is the strip itself; every other child is an
			// indicator to move.
			if (indicator.findViewById(android.R.id.tabs) == null) {
				tabs.removeViewAt(i);
				// Inserting at 0 during a backward walk keeps the original order; width 0 with
				// weight 1 gives each tab an equal share.
				tabs.getTabWidget().addView(indicator, 0, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}
		}
	}

	@Test
	public void start() throws Exception {
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		bindDownloadService();

		// The package's own launch intent names the activity the launcher icon would start.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity launcher = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// The welcome page is over once systemLoading is gone.
		waitFor(() -> launcher.findViewById(R.id.systemLoading).getVisibility() == View.GONE);

		// The host's part: the tabs' indicators in the tab strip, the first tab's activity with its
		// window in the tab's content.
		TabHost tabs = ((TabActivity) launcher).getTabHost();
		showTabs(tabs);
		tabs.getTabWidget().getChildAt(0).setSelected(true);
		// The first tab's content is an intent; its component names the activity to build.
		Intent tab = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
		Activity list = Robolectric.buildActivity(
				Class.forName(tab.getComponent().getClassName()).asSubclass(Activity.class), tab).setup().get();
		// The list counts as loaded once its adapter has at least one row.
		waitFor(() -> ((ListActivity) list).getListAdapter().getCount() > 0);
		// The list's root view is moved out of its own window into the launcher's tab content, so
		// one draw shows both.
		View content = ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) content.getParent()).removeView(content);
		((ViewGroup) launcher.findViewById(android.R.id.tabcontent)).addView(content);

		View screen = launcher.getWindow().getDecorView();
		// Exact 480×800 specs force that size whatever the layouts ask for, matching the bitmap
		// below.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		print(screen);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture of the screen: " + file.getAbsolutePath());
	}

	private static void print(View view) {
		// Views that are invisible or gone are skipped along with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
