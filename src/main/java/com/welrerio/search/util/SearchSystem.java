package com.welrerio.search.util;

/**
 * Process-wide tables of the known sources: content uri to mime, and mime to its Mime.
 */
public class SearchSystem {

    public static final SearchRegistry<String, String> URI_MIME_MANAGER = new SearchRegistry<String, String>();

    public static final SearchRegistry<String, Mime> MIME_MANAGER = new SearchRegistry<String, Mime>();

    private SearchSystem() {
    }
}
