package com.welrerio.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.LinkedList;

public final class MonitorUtil {

    public static final String DATA_MIME = "mime";
    public static final String DATA_PRIORITY = "priority";
    public static final String DATA_URI = "uri";
    public static final String KEY_VALUE = "value";

    public static final String ACTION_CONTACTS_CHANGE = "com.welrerio.richmessage.SQLITE_CHANGE";
    public static final String SEARCH_PKG_NAME = "com.welrerio.richmessage";
    private static final String ACTION_CONTACTS_WEIGHT = "com.welrerio.richmessage.contacts.weight";

    private MonitorUtil() {

    }

    /**
     * True when asc is des itself or one of its ancestors. File.equals compares the paths as
     * given, so relative and absolute forms of one directory don't match.
     */
    public static boolean isDescendant(File des, File asc) {
        for (File temp = des; temp != null; temp = temp.getParentFile()) {
            if (asc.equals(temp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs at least one part. A separator is added only after a part that doesn't already end in
     * / or \, and the last part is appended as is. For example "a", "b/", "c" gives "a/b/c" with
     * '/' as separator.
     */
    public static String concatPath(String... paths) {
        StringBuilder concatenatedPath = new StringBuilder();
        for (int i = 0; i < paths.length - 1; i++) {
            concatenatedPath.append(paths[i]);
            if (!endsWithSeparator(paths[i])) {
                concatenatedPath.append(File.separator);
            }
        }
        concatenatedPath.append(paths[paths.length - 1]);
        return concatenatedPath.toString();
    }

    private static boolean endsWithSeparator(String path) {
        return path.endsWith("/") || path.endsWith("\\");
    }

    /**
     * A null file gives null. If canonicalising fails, the absolute path is returned instead.
     */
    public static String getCanonicalPath(File file) {
        String path = null;
        try {
            path = file == null ? null : file.getCanonicalPath();
        } catch (IOException e) {
            path = file.getAbsolutePath();
        }
        return path;
    }

    /**
     * Removes the directory's contents but keeps the directory. A plain file or an unlistable
     * directory is left alone.
     */
    public static void deleteFilesInDir(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
            }
        }
    }

    /**
     * Children are removed before their directory, because File.delete fails on a non-empty
     * directory. Failures are not reported.
     */
    public static void delete(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    delete(f);
                }
            }
        }
        file.delete();
    }

    /**
     * Join data together separated by conjunction
     * 
     * @param conjunction
     * @param data
     * <p>
     * For example:
     * <p>
     * joinString( " and ", new String[]{"A", "B", "C"} )
     * <p>
     * Will return <b>"A and B and C"</b>
     * 
     * @return Join string
     */
    public static String joinString(String conjunction, String... data) {

        final StringBuilder stringBuilder = new StringBuilder();
        // Null or no data gives null, not an empty string.
        if (data == null || data.length == 0) {
            return null;
        } else {

            stringBuilder.append(data[0]);
            for (int i = 1; i < data.length; i++) {
                stringBuilder.append(conjunction);
                stringBuilder.append(data[i]);
            }

        }

        return stringBuilder.toString();
    }

    /**
     * Sends one broadcast for the whole list, then empties the caller's list. An empty list sends
     * nothing.
     */
    public static void notifyQsc(Context context, LinkedList<QscData> qscDataList) {
        // notify quickshortcut to reload data
        if (!qscDataList.isEmpty()) {
            StringBuilder idStr = new StringBuilder();
            Intent intent = new Intent(ACTION_CONTACTS_WEIGHT);
            QscData qd;
            for (int j = 0; j < qscDataList.size(); j++) {
                qd = qscDataList.get(j);
                // Each entry becomes mime$number$time$id$threadId, with entries separated by ';'.
                // For example id 5, time 10, number "n", mime "m", thread 2 gives "m$n$10$5$2".
                idStr.append(qd.mMime).append("$").append(qd.mNumber).append("$")
                        .append(qd.mTime).append("$").append(qd.mId).append("$")
                        .append(qd.mThreadId).append(';');
            }

            // Drops the ';' after the last entry.
            idStr.deleteCharAt(idStr.length() - 1);
            intent.putExtra("value", idStr.toString());
            context.sendBroadcast(intent);

            qscDataList.clear();
        }
    }

    /**
     * Check the package exists or not.
     * 
     * @param context
     * @param packageName
     * @return true if the package is installed
     */
    public static boolean packageExists(Context context, String packageName) {
        boolean exist = true;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            exist = false;
        }
        return exist;
    }

    public static void send2NotifySearch(Context ctx) {
        int count = 0;
        Cursor c = null;
        try {
            // The provider returns at most one change-log row, so count is only 0 or 1.
            c = ctx.getContentResolver().query(MonitorProvider.MONITOR_CHGLOG_URI, null, null, null,
                    null);
            if (c != null) {
                count = c.getCount();
            }
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }

        // The broadcast goes out only while the change log has pending rows.
        if (count == 0)
            return;

        Intent notifyIntent = new Intent("com.welrerio.richmessage.DATA_CHANGE");
        notifyIntent.setType("");
        // Explicit component, so only this receiver gets the broadcast.
        notifyIntent.setClassName("com.welrerio.richmessage", "com.welrerio.search.core.SearchReceiver");
        ctx.sendBroadcast(notifyIntent);
    }

    /**
     * Reads a system property through reflection. Any failure, including a missing class or
     * method, returns def.
     */
    public static int getInt(String key, int def) {
        int result = def;
        try {
            Class<?> sysProp = Class.forName("android.os.SystemProperties");
            Class<?>[] paras = new Class[] {
                    String.class, int.class
            };
            Method get = sysProp.getMethod("getInt", paras);
            get.setAccessible(true);
            result = (Integer) get.invoke(null, key, def);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Removes every change-log row recorded for this URI.
     */
    public static void deleteDataInChgLog(Context ctx, String uri) {
        final String where = "urivalue = ?";
        final String[] whereParams = new String[] {
                uri
        };
        ctx.getContentResolver().delete(MonitorProvider.MONITOR_CHGLOG_URI, where, whereParams);
    }

    public static String readChkStatus(Context context, String fname, String key) {
        SharedPreferences pref = context.getSharedPreferences(fname, Context.MODE_PRIVATE);
        // A missing key reads as "".
        return pref.getString(key, "");
    }

    public static String writeChkStatus(Context context, String fname, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(fname, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, value);
        // commit writes synchronously before the value is returned.
        edit.commit();
        return value;
    }

    public static void deleteChkStatus(Context context, String fname, String key) {
        SharedPreferences pref = context.getSharedPreferences(fname, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.remove(key);
        edit.commit();
    }

    /**
     * QSC data class
     */
    public static class QscData {
        int mId;
        long mTime;
        String mNumber;
        String mMime;
        int mThreadId;

        public QscData(int id, long time, String number, String mime, int th_id) {
            mId = id;
            mTime = time;
            mNumber = number;
            mMime = mime;
            mThreadId = th_id;
        }
    }
}
