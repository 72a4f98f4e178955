/*
 * Reacts to the START_UP broadcast by checking the service-number provider and starting
 * ServiceNumberServer only when its table has no rows. The service then loads the table from
 * bundled XML and deletes its rows if a batch fails, so the next START_UP tries again.
 */
package com.welrerio.richmessage.sn;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class BootHandler extends BroadcastReceiver {

    private static String TAG = "ServiceNumberServer";
    private static boolean DEBUG = LogConfig.DEBUG;
    private Uri mUri = Uri.parse("content://com.welrerio.richmessage.sn/sn");

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        log("action: " + action);
        if ("com.welrerio.richmessage.action.START_UP".equals(action)) {
            // Fill the service number table only when it is still empty
            if (insertDataIfNecessary(context)) {
                context.startService(new Intent(context, ServiceNumberServer.class));
            }
        }
    }

    /**
     * Returns true exactly when the count is 0. The cursor is closed on both branches before
     * returning.
     */
    private boolean insertDataIfNecessary(Context context) {
        ContentResolver cr = context.getContentResolver();
        // With no selection, every row in the table is counted.
        Cursor c = cr.query(mUri, null, null, null, null);
        if (c.getCount() == 0) {
            c.close();
            return true;
        } else {
            c.close();
            return false;
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

}
