package com.welrerio.search.core.extractors;

import com.welrerio.search.core.SearchData;
import com.welrerio.search.util.BaseSearchException;

/**
 * Reads one resource of a source into a SearchData, and writes such data back.
 */
public abstract class AbstractExtractor {

    public abstract SearchData extractData(String resourceID) throws BaseSearchException;

    /**
     * Returns the uri of the inserted resource, or null when nothing was inserted.
     */
    public abstract String insertData(SearchData searchData);
}
