package com.welrerio.search.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class SearchUtil {

    public static boolean LOGD = false;

    /**
     * Index size setting of the whole index, in MB.
     */
    private static final int INDEX_SIZE_ALL_MB = 50;

    /**
     * Index size setting of one category's item, in KB.
     */
    private static final int INDEX_SIZE_ITEM_KB = 4;

    private SearchUtil() {
    }

    /**
     * A system property, or def when it is unset or cannot be read.
     */
    public static String get(String key, String def) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method m = c.getMethod("get", String.class, String.class);
            return (String) m.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Copies the stream into file and closes the stream; false on an I/O error.
     */
    public static boolean copyToFile(InputStream is, File file) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) >= 0) {
                os.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            LoggerFactory.logger.error(SearchUtil.class, e);
            return false;
        } finally {
            try {
                is.close();
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                LoggerFactory.logger.error(SearchUtil.class, e);
            }
        }
    }

    /**
     * null when the column is missing.
     */
    public static String getColumnAsString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    /**
     * "all" gives the size of the whole index in MB; a category description gives the size of
     * one item of it in KB.
     */
    public static int getIndexSizeSetting(String category) {
        return "all".equals(category) ? INDEX_SIZE_ALL_MB : INDEX_SIZE_ITEM_KB;
    }

    /**
     * Drops a leading "+86"; null or empty gives "".
     */
    public static String getNormalPhoneNumber(String address) {
        if (StringUtil.isEmpty(address)) {
            return "";
        }
        return address.startsWith("+86") ? address.substring(3) : address;
    }

    /**
     * The display name of the contact with this number, or null.
     */
    public static String getPersoneByNumber(ContentResolver resolver, String number) {
        if (StringUtil.isEmpty(number)) {
            return null;
        }
        Cursor c = null;
        try {
            c = resolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                    new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (RuntimeException e) {
            LoggerFactory.logger.error(SearchUtil.class, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }
}
