/*
 * Wraps one ProgressDialog: show creates it, and close dismisses it only if it exists and is still
 * showing, so closing before showing, or twice, does nothing.
 */
package com.allavel.common;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A modal "please wait" dialog with a message.
 */
public class LoadDialog {

	private final String message;
	private final Context context;
	private ProgressDialog dialog;

	public LoadDialog(String message, Context context) {
		this.message = message;
		this.context = context;
	}

	public void showProgressDialog() {
		// Indeterminate and not cancelable: the back key can't close it, only closeProgressDialog
		// can.
		dialog = ProgressDialog.show(context, null, message, true, false);
	}

	public void closeProgressDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
