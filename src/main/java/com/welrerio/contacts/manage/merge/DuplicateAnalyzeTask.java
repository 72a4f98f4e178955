/*
 * Runs the duplicate-contact analysis of a MergeHandler off the UI thread and hands the resulting
 * strings to an IOnAnalyzeFinshed listener. showDialog only stores its settings, so it must be
 * called before startAnalyze for a spinner to appear. Each startAnalyze call creates and executes
 * a fresh AsyncTask.
 */
package com.welrerio.contacts.manage.merge;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;

public class DuplicateAnalyzeTask {

	private Context mContext;
	private boolean mShowDlg;
	private String mPromptMsg;

	private IOnAnalyzeFinshed mFinshedListener;

	public DuplicateAnalyzeTask(Context context, IOnAnalyzeFinshed analyzeFinshed) {
		mContext = context;
		mFinshedListener = analyzeFinshed;
	}

	public void showDialog(boolean needShow, String msg) {
		mShowDlg = needShow;
		mPromptMsg = msg;
	}

	public void startAnalyze() {
		AnalyzeTask mergeTask = new AnalyzeTask();
		mergeTask.execute();
	}

	// Analyzes duplicate contacts in the background and reports the result to the listener
	private class AnalyzeTask extends AsyncTask<Void, Void, ArrayList<String>> {

		private ProgressDialog mMergeProgressDialog;

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			// Runs on a background thread; the cast assumes analyzeMergeList returns an ArrayList
			// and throws ClassCastException if it does not.
			MergeHandler handler = MergeHandlerFactory.newInstanceContactMergeHandler(mContext);
			return (ArrayList<String>) handler.analyzeMergeList();
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// Runs on the UI thread; the dialog is closed before the listener is told, and without
			// a listener the result is dropped.
			if (mMergeProgressDialog != null && mMergeProgressDialog.isShowing()) {
				mMergeProgressDialog.dismiss();
			}
			if (mFinshedListener != null) {
				mFinshedListener.onAnalyzeFinshed(result);
			}
		}

		@Override
		protected void onPreExecute() {
			if (mShowDlg) {
				// show process dialog of analyze
				if (mMergeProgressDialog != null && mMergeProgressDialog.isShowing()) {
					mMergeProgressDialog.dismiss();
				}
				mMergeProgressDialog = new ProgressDialog(mContext);
				mMergeProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mMergeProgressDialog.setIndeterminate(false);
				// Not cancelable, so the user cannot close the spinner before onPostExecute does.
				mMergeProgressDialog.setCancelable(false);
				if (!TextUtils.isEmpty(mPromptMsg)) {
					mMergeProgressDialog.setMessage(mPromptMsg);
				}
				mMergeProgressDialog.show();
			}
		}
	}

	public interface IOnAnalyzeFinshed {
		void onAnalyzeFinshed(ArrayList<String> result);
	}
}
