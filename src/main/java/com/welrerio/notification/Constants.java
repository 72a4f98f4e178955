package com.welrerio.notification;

/**
 * Log switches of the notification service.
 */
class Constants {
    static boolean LOGV_ENABLED = false;
    static boolean LOGD_ENABLED = true;
}
