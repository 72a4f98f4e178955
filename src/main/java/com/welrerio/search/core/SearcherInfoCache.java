/*
 * Keeps one SearcherInfo per index directory in a plain HashMap with no locking. add replaces the
 * entry for an existing directory, and get or remove return null for an unknown one. The iterator
 * walks the live entry set, so removing through it changes the cache.
 */
package com.welrerio.search.core;

import com.welrerio.search.adapt.SearcherInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SearcherInfoCache {

    private final Map<String, SearcherInfo> _map;

    {
        _map = new HashMap<String, SearcherInfo>();
    }

    public void add(String indexDir, SearcherInfo searcherInfo) {
        _map.put(indexDir, searcherInfo);
    }

    public SearcherInfo get(String indexDir) {
        return _map.get(indexDir);
    }

    public SearcherInfo remove(String indexDir) {
        return _map.remove(indexDir);
    }

    public void clear() {
        _map.clear();
    }

    public Iterator<Map.Entry<String, SearcherInfo>> iterator() {
        return _map.entrySet().iterator();
    }

}
