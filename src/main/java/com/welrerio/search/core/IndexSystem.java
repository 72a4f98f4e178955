package com.welrerio.search.core;

/**
 * Process-wide index state: the open searcher of each index directory.
 */
public class IndexSystem {

    public static final SearcherInfoCache SEARCHER_CACHE = new SearcherInfoCache();

    private IndexSystem() {
    }
}
