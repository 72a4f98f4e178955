package com.welrerio.search.core;

/**
 * Every search result entity should implement this interface
 */
public interface SearchResult {

    /**
     * Get mime of this entity
     */
    String getMime();


    /**
     * Lets a result be flagged independently of its mime.
     */
    boolean isGoogleItem();
}
