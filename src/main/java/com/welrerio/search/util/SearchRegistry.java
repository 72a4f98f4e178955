package com.welrerio.search.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A name to value table; register replaces an earlier value of the same key.
 */
public class SearchRegistry<K, V> extends ConcurrentHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public void register(K key, V value) {
        put(key, value);
    }
}
