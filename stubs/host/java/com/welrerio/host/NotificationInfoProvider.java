/*
 * Stand-in for the notification store of the companion social app that delivers friends' change
 * requests (content://com.welrerio.qiupu.provider.inforprovider/notification_without_notify): one
 * row a notification, for a user (u_id), with its processed flag. Registered by tests.
 */
package com.welrerio.host;

import com.android.providers.TableProvider;

public class NotificationInfoProvider extends TableProvider {
    public static final String AUTHORITY = "com.welrerio.qiupu.provider.inforprovider";

    public NotificationInfoProvider() {
        super("notification_without_notify", "u_id TEXT, processed INTEGER NOT NULL DEFAULT 0");
    }
}
