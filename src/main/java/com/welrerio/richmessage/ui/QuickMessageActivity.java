package com.welrerio.richmessage.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * Shows the {@link QuickMessageWindow} for the incoming intent.
 */
public final class QuickMessageActivity extends Activity implements QuickMessageWindow.OnDismissListener {
	static final boolean FORCE_CREATE = false;

	private static final boolean LOGV = true;
	private static final String TAG = "QuickMessageActivity";

	private static final String EXTRA_EXCLUDE_MIMES = "exclude_mimes";

	private QuickMessageWindow mQuickContact;
	
	@Override
	protected void onCreate(Bundle icicle) {
	    super.onCreate(icicle);

	    // The first intent goes through the same path as later ones.
	    onNewIntent(getIntent());
	}

	@Override
	public void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // One window is created lazily and reused for every later intent.
	    if (mQuickContact == null) mQuickContact = new QuickMessageWindow(this, this);
	    // Find the source rectangle and other intent extras
	    final Uri lookupUri = intent.getData();
	    final Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
	    final Rect target = intent.getSourceBounds();

	    // Use extras provided through intent, otherwise fall back to defaults
	    int mode = extras.getInt("mode", 2);
	    int type = extras.getInt("type", 2);
	    String[] excludeMimes = extras.getStringArray(EXTRA_EXCLUDE_MIMES);
	    String mids = extras.getString("mids");

	    mQuickContact.show(lookupUri, target, mode, type, excludeMimes, mids);
	}

	/**
	 * Prevent the user from navigating back into this transparent activity.
	 */
	@Override
	public void onBackPressed() {
		Log.w(TAG, "Unexpected back captured by stub activity");
	    finish();
	}

	@Override
	protected void onPause() {
	    super.onPause();

	    // Hide the window once paused
	    mQuickContact.dismiss();
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}

	/**
	 * If this activity is its task's root, the task is moved to the back instead of finishing.
	 */
	public void onDismiss(QuickMessageWindow dialog) {
	    // Send the task to the back when this is its root, otherwise just close.
	    if (isTaskRoot()) {
	      moveTaskToBack(false);
	    } else {
	      finish();
	    }
	}

	@Override
	protected void onResume() {
	    super.onResume();
	}

	@Override
	public void finish() {
	    super.finish();
	}

}
