package com.welrerio.sync.changelog;

import java.util.AbstractMap;

/**
 * A pair: for a modified item, its entry in the log (key) and its state now (value).
 */
public class SimpleEntry<K, V> extends AbstractMap.SimpleEntry<K, V> {

    public SimpleEntry(K key, V value) {
        super(key, value);
    }
}
