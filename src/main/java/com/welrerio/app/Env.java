package com.welrerio.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Facts about the running build.
 */
public class Env {

	/**
	 * True for a debuggable build; false when there is no context yet.
	 */
	public static boolean isDebugMode(Context context) {
		return context != null
				&& (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
