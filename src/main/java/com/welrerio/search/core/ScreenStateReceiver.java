package com.welrerio.search.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tracks whether the screen is on (SCREEN_ON/OFF are delivered only to receivers registered at
 * run time). The indexer works faster while the screen is off.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    public static boolean mScreenOn = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            mScreenOn = true;
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            mScreenOn = false;
        }
    }
}
