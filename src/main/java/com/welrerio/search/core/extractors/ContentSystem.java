package com.welrerio.search.core.extractors;

import com.welrerio.search.util.SearchRegistry;

/**
 * The extractor of each mime.
 */
public class ContentSystem {

    public static final SearchRegistry<String, AbstractExtractor> EXTRACTOR_MANAGER = new SearchRegistry<String, AbstractExtractor>();

    private ContentSystem() {
    }
}
