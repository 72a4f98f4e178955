package com.welrerio.richmessage.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.welrerio.richmessage.util.NumberLocationManager;

public class NumberLocationProvider extends ContentProvider {
	private static final String TAG = "NumberLocationProvider";

	private static final String KEY = "ro.product.cpu.abi"; // Build.CPU_ABI;
	private static final String AUTHORITY = "com.welrerio.richmessage.location";
	private static final int NUMBER = 100;
	private static final UriMatcher URL_MATCHER;

	public static final Uri uri = Uri.parse("content://" + AUTHORITY + "/number/");

	static {
		URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		// The # wildcard matches only a numeric segment, so a number containing + or other
		// non-digits falls to NO_MATCH.
		URL_MATCHER.addURI(AUTHORITY, "number/#", NUMBER);
	}

	@Override
	public int delete(Uri uri, String arg1, String[] arg2) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentvalues) {
		return null;
	}

	@Override
	public boolean onCreate() {
		boolean initOk = false;

		// While the preference is false the manager is never initialised and onCreate reports
		// false.
		if (NumberLocationManager.getSharedPrefer(getContext())) {
			NumberLocationManager numLocationManager = new NumberLocationManager(getContext());
			initOk = numLocationManager.init();
		}
		
		return initOk;
	}

	@Override
	public Cursor query(Uri uri, String[] arg1, String arg2, String[] arg3, String arg4) {
		// Stays null rather than becoming an empty cursor when the URI does not match or the
		// preference is off.
		Cursor cursor = null;
		if (NUMBER == URL_MATCHER.match(uri)) {
			if (NumberLocationManager.getSharedPrefer(getContext()) == true) {
				Log.d("hasLocationTest", "go to query");
				String number = uri.getLastPathSegment();
				Log.d("hasLocationTest", "go to query-----number-->" + number);
				String info = getLocation(number);
				cursor = new MatrixCursor(new String[] { "LocationInfo" });
				((MatrixCursor) cursor).addRow(new Object[] { info });
			}
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues contentvalues, String s, String[] as) {
		return 0;
	}

	/**
	 * Implemented in native code; it receives the URI's last path segment exactly as given.
	 */
	public native String getLocation(String paramString);

}
