package com.welrerio.contacts.manage.imports;

import android.content.Context;
import android.os.Handler;

/**
 * Hands the importer's callbacks, which come from its worker thread, on to a listener on the
 * main thread.
 */
public class AsyncContactImportListener implements IContactImportListener {
	private final Handler mHandler;
	private final IContactImportListener mListener;

	public AsyncContactImportListener(Context context, IContactImportListener listener) {
		mHandler = new Handler(context.getMainLooper());
		mListener = listener;
	}

	public void onStart(final ImportingInfo importingInfo) {
		mHandler.post(new Runnable() {
			public void run() {
				mListener.onStart(importingInfo);
			}
		});
	}

	public void onImporting(final ImportingInfo importingInfo) {
		mHandler.post(new Runnable() {
			public void run() {
				mListener.onImporting(importingInfo);
			}
		});
	}

	public void onError(final int err) {
		mHandler.post(new Runnable() {
			public void run() {
				mListener.onError(err);
			}
		});
	}

	public void onFinished(final ImportingInfo importingInfo) {
		mHandler.post(new Runnable() {
			public void run() {
				mListener.onFinished(importingInfo);
			}
		});
	}
}
