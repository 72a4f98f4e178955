package com.welrerio.search.core;

/**
 * Visits a SearchData: onStart, onField for each field (the children's fields too), onEnd.
 */
public interface SearchDataTraverser {

    void onStart(SearchData searchData);

    void onField(SearchData searchData, String fieldName, SearchDataFieldItem fieldItem);

    void onEnd(SearchData searchData);
}
