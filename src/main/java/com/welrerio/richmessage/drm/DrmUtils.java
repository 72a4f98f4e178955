/*
 * Deletes all rows behind the MMS DRM content URI through the content resolver. Any exception from
 * the delete is logged at debug level and swallowed, so callers never see a failure.
 */
package com.welrerio.richmessage.drm;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

public class DrmUtils {
    
    private static final String TAG = "DrmUtils";
    private static final Uri DRM_TEMP_URI = Uri.parse("content://mms/drm");

    private DrmUtils() {}

    public static void cleanupStorage(Context context) {
        try {
            context.getContentResolver().delete(DRM_TEMP_URI, null, null);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Unsupported uri: " + DRM_TEMP_URI + e.getMessage());
        } catch (SQLiteException e) {
            Log.d(TAG, "Throw SQLiteException when delete drm table" + e.getMessage());
        } catch (Exception e) {
            Log.d(TAG, "Throw exception when delete drm table" + e.getMessage());
        }
    }

}
