package com.welrerio.search.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Boost factor per mime; a mime without one gets 0.
 */
public class MimeBoostTable {

    private static final Map<String, Float> TABLE = new ConcurrentHashMap<String, Float>();

    private MimeBoostTable() {
    }

    public static void add(Map<String, Float> factors) {
        TABLE.putAll(factors);
    }

    public static Float getBoostFactor(String mime) {
        Float factor = mime == null ? null : TABLE.get(mime);
        return factor == null ? Float.valueOf(0f) : factor;
    }
}
