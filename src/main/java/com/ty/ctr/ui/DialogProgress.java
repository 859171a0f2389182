/*
 * Wraps one reusable ProgressDialog that the user cannot close with back or an outside tap:
 * initProDialog creates or reuses it and sets the message, startProgress shows it and stopProgress
 * cancels it.
 */
package com.ty.ctr.ui;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogProgress {
	private Context mContext;
	private ProgressDialog proDialog;

	public DialogProgress(Context ctx) {
		mContext = ctx;
	}

	public void initProDialog(String msg) {
		// Cancels any visible dialog before the same instance is reconfigured.
		stopProgress();
		if (proDialog == null)
			proDialog = new ProgressDialog(mContext);
		proDialog.setCanceledOnTouchOutside(false);
		proDialog.setCancelable(false);
		proDialog.setMessage(msg);
	}

	/**
	 * Does nothing until initProDialog has run.
	 */
	public final void startProgress() {
		if (proDialog != null) {
			proDialog.show();
		}
	}

	public final void startProgress(String msg) {
		if (proDialog != null) {
			proDialog.setMessage(msg);
			proDialog.show();
		}
	}

	public final void stopProgress() {
		if (proDialog != null) {
			proDialog.cancel();
		}
	}
}
