/*
 * Stand-in for the Umeng feedback SDK (com.umeng.fb): how a reply to the user's feedback is shown.
 */
package com.umeng.fb;

public enum NotificationType {
    NotificationBar
}
