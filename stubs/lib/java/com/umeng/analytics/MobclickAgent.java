/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics), which no package registry serves.
 * The app reports usage events and page visits through it; this stand-in records nothing and
 * sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onEvent(Context context, String eventId) {
    }

    public static void onEvent(Context context, String eventId, String label) {
    }

    public static void onEvent(Context context, String eventId, int count) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
