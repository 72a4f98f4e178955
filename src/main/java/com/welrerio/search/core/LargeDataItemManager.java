package com.welrerio.search.core;

import android.content.Context;

/**
 * Holds the context for reading large data items; the session sets it at start.
 */
public class LargeDataItemManager {

    private static Context _context;

    private LargeDataItemManager() {
    }

    public static void init(Context context) {
        _context = context;
    }

    public static Context getContext() {
        return _context;
    }
}
