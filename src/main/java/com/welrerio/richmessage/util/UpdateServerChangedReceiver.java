/*
 * Stores the is_test_server extra of each received broadcast in a static flag that UpdateManager
 * sends as its env value. The flag lives only in memory and starts as false in every new process.
 */
package com.welrerio.richmessage.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UpdateServerChangedReceiver extends BroadcastReceiver{
    private static final String TAG = "UpdateServerChangedReceiver";
    public static boolean isTestVersion = false;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Log.e(TAG, "onReceive intent is null");
            return;
        }
        isTestVersion = intent.getBooleanExtra("is_test_server", false);
        Log.d(TAG, "isTestVersion: " + isTestVersion);
    }

}
