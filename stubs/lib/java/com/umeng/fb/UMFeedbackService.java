/*
 * Stand-in for the Umeng feedback SDK (com.umeng.fb), which no package registry serves. The app
 * opens the user-feedback screen and asks for reply notifications through it; this stand-in shows
 * nothing and sends nothing.
 */
package com.umeng.fb;

import android.content.Context;

public class UMFeedbackService {

    public static void enableNewReplyNotification(Context context, NotificationType type) {
    }

    public static void openUmengFeedbackSDK(Context context) {
    }
}
