package com.welrerio.search.util;

import android.util.Log;

/**
 * Logger writing to the Android log under the tag "Search".
 */
public class SearchLogger implements Logger {

    private static final String TAG = "Search";

    static String format(Class<?> cls, Object... objects) {
        StringBuilder sb = new StringBuilder(cls.getSimpleName()).append(": ");
        for (Object o : objects) {
            sb.append(o);
        }
        return sb.toString();
    }

    @Override
    public void info(Class<?> cls, Object... objects) {
        Log.i(TAG, format(cls, objects));
    }

    @Override
    public void info(Class<?> cls, Throwable t) {
        Log.i(TAG, cls.getSimpleName(), t);
    }

    @Override
    public void error(Class<?> cls, Object... objects) {
        Log.e(TAG, format(cls, objects));
    }

    @Override
    public void error(Class<?> cls, Throwable t) {
        Log.e(TAG, cls.getSimpleName(), t);
    }
}
