/*
 * Maps the package names of a fixed set of client apps to integer app ids, and ids back to MIME
 * types, through one table whose rows hold package, id and MIME type. Ids 11 to 18 follow the row
 * order, so a row is found from an id by arithmetic. Id 999 stands for this service itself and has
 * its own MIME type.
 */
package com.welrerio.notification;

import android.content.Context;
import android.util.Log;

class AppProvider {
    private static final String TAG = "AppProvider";
    /**
     * Id 11 is row 0 and id 18 is row 7; getMaxAppId adds the row count to this base.
     */
    private static final int APP_ID_BASE = 10;

    public static final int APP_ID_SELF = 999;
    public static final int APP_ID_SYNC = 11;
    public static final int APP_ID_OPENFACE = 12;
    public static final int APP_ID_RICHMESSAGE = 13;
    public static final int APP_ID_BROWSER = 14;
    public static final int APP_ID_DIALER = 15;
    public static final int APP_ID_WUTONG = 16;
    public static final int APP_ID_AO = 17;
    public static final int APP_ID_SCIMITAR = 18;
    public static final String MIMETYPE_NOTIFICATION = "application/x-welrerio-notification";

    private static final int APPS_MAP_INDEX_PACKAGE = 0;
    private static final int APPS_MAP_INDEX_ID = 1;
    private static final int APPS_MAP_INDEX_MIMETYPE = 2;

    /**
     * Rows must stay in ascending id order without gaps, since getAppMimeType(int) indexes rows by
     * id.
     */
    private static final String[][] APPS_MAP = {
            { "com.welrerio.dummy", "" + APP_ID_SYNC, "application/x-welrerio-dummy" },
            { "com.welrerio.videochat", "" + APP_ID_OPENFACE,
                    "application/x-welrerio-openface" },
            { "com.welrerio.richmessage", "" + APP_ID_RICHMESSAGE,
                    "application/x-welrerio-xmessage" },
            { "com.welrerio.dummy", "" + APP_ID_BROWSER,
                    "application/x-welrerio-dummy" },
            { "com.welrerio.touchdialer", "" + APP_ID_DIALER,
                    "application/x-welrerio-dialer" },
            { "com.welrerio.qiupu", "" + APP_ID_WUTONG,
                    "application/x-welrerio-wutong" },
            { "com.welrerio.ao", "" + APP_ID_AO,
                    "application/x-welrerio-ao" },
            { "com.welrerio.scimitar", "" + APP_ID_SCIMITAR,
                    "application/x-welrerio-scimitar" }
    };

    private static int mAppId = -1;


    static int getAppId(Context context) {
        // Only a table id is served from the cache; a package not in the table yields 0 and is
        // looked up again on each call.
        if (mAppId > APP_ID_BASE)
            return mAppId;

        String pkg = context.getPackageName();
        mAppId = getAppId(pkg);

        return mAppId;
    }

    /**
     * Returns 0 for a package not in the table. The first matching row wins, so "com.welrerio.dummy"
     * always gives APP_ID_SYNC and never APP_ID_BROWSER.
     */
    static int getAppId(String pkg) {
        int id = 0;
        for (String[] item : APPS_MAP) {
            if (pkg.equals(item[APPS_MAP_INDEX_PACKAGE])) {
                id = Integer.parseInt(item[APPS_MAP_INDEX_ID]);
                return id;
            }
        }

        // In debug mode two test packages borrow existing ids; otherwise an unknown package keeps
        // 0.
        if (DEBUG_) {
            if ((pkg.equals("com.example.android.PingTest1")))
                id = APP_ID_OPENFACE;
            else if ((pkg.equals("com.example.android.PingTest2")))
                id = APP_ID_WUTONG;
        }

        return id;
    }

    static String getAppMimeType(int id) {
        // For example, id 14 picks row 14 - 10 - 1 = 3; any id outside 11 to 18 other than 999
        // gives null.
        if (id == APP_ID_SELF)
            return MIMETYPE_NOTIFICATION;
        else if (id > APP_ID_BASE && id <= APP_ID_BASE + APPS_MAP.length)
            return APPS_MAP[id - APP_ID_BASE - 1][APPS_MAP_INDEX_MIMETYPE];
        else
            return null;
    }

    static String getAppMimeType(String id) {
        int appId = 0;
        // A string that fails to parse, null included, leaves the id at 0 and so yields null.
        try {
            appId = Integer.parseInt(id);
        } catch (Exception e) {
            Log.w(TAG, "Failed to parse app id: " + id);
        }
        return getAppMimeType(appId);
    }

    static boolean find(String packageName) {
        int id = getAppId(packageName);
        return id > 0 ? true : false;
    }

    static int getMaxAppId(){
        // With eight rows this is 18.
        return APP_ID_BASE + APPS_MAP.length;
    }

    static int getMinAppId(){
        return APP_ID_SYNC;
    }

    static boolean DEBUG_ = false;
}
