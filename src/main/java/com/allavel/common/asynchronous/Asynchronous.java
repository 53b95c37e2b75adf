/*
 * The caller sets the process, the callback, the exception handler and an optional loading
 * message, and then calls start. The process runs on a new thread, and its outcome is posted to
 * the main looper, where the dialog is closed before exactly one of the two handlers is called.
 */
package com.allavel.common.asynchronous;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs an AsyncProcess on a worker thread, then on the main thread hands its output to the
 * AsyncCallback, or the exception it threw to the AsyncExceptionHandle. With a loading message,
 * a progress dialog shows while the process runs.
 */
public class Asynchronous {

	private final Context context;
	private final Map<String, Object> inputparameter = new HashMap<String, Object>();
	private AsyncProcess process;
	private AsyncCallback callback;
	private AsyncExceptionHandle exceptionHandle;
	private String loadingMsg;

	public Asynchronous(Context context) {
		this.context = context;
	}

	public void setLoadingMsg(String loadingMsg) {
		this.loadingMsg = loadingMsg;
	}

	public void asyncProcess(AsyncProcess process) {
		this.process = process;
	}

	public void asyncCallback(AsyncCallback callback) {
		this.callback = callback;
	}

	public void asyncExceptionHandle(AsyncExceptionHandle exceptionHandle) {
		this.exceptionHandle = exceptionHandle;
	}

	public void start() {
		// ProgressDialog needs an activity window, so no dialog is shown for a plain Context or
		// when no message was set.
		final ProgressDialog dialog = loadingMsg != null && context instanceof Activity
				? ProgressDialog.show(context, null, loadingMsg, true) : null;
		// Bound to the main looper, so the handlers run on the UI thread whichever thread called
		// start.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				Exception failure = null;
				try {
					process.process(context, inputparameter);
				} catch (Exception e) {
					// Any exception, including a NullPointerException when no process was set, is
					// carried to the main thread instead of being thrown on the worker.
					failure = e;
				}
				final Exception exception = failure;
				handler.post(new Runnable() {
					public void run() {
						// The dialog is dismissed first, so the handlers run with it already gone.
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						Message msg = Message.obtain();
						if (exception == null) {
							if (callback != null) {
								// The output is read only after process returned without throwing;
								// with no callback or handler set, the result or the failure is
								// simply dropped.
								callback.callback(context, process.getOutputparameter(), msg);
							}
						} else if (exceptionHandle != null) {
							exceptionHandle.handle(context, exception, msg);
						}
					}
				});
			}
		}).start();
	}
}
