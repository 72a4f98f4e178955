package com.welrerio.search.core.extractors;

import android.content.ContentResolver;
import android.content.Context;

import com.welrerio.search.adapt.GenericExtractor;

/**
 * Shared state of the extractors: the resolver they query. init must run before any extraction.
 */
public class Extractors {

    public static ContentResolver currentResolver;

    private Extractors() {
    }

    public static void init(Context context) {
        currentResolver = context.getContentResolver();
        GenericExtractor.init(context);
    }
}
