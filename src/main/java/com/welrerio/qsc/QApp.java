/*
 * Application subclass that starts QService and WService when the process is created, and keeps
 * the first instance constructed in a static field for getInstance.
 */
package com.welrerio.qsc;

import android.app.Application;
import android.content.Intent;

import com.welrerio.qsc.service.QService;
import com.welrerio.qsc.service.WService;

public class QApp extends Application {
	private static final String TAG = "QApp";

	private static void log(String msg) {
		LogTag.log(TAG, msg);
	}

	private static QApp sMe;

	public QApp() {
		if (null == sMe)
			sMe = this;
	}

	@Override
	public void onCreate() {
		startService();
	}

	private void startService() {
		Intent intent = new Intent(this, QService.class);
		startService(intent);

		intent = new Intent(this, WService.class);
		startService(intent);
	}

	/**
	 * Returns null until the constructor has run, so callers that run before the application
	 * object exists get nothing.
	 */
	public static QApp getInstance() {
		return sMe;
	}
}
