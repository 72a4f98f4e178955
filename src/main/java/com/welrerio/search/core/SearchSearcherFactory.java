/*
 * Builds searchers over the single ram index directory, the one the index version check wipes.
 */
package com.welrerio.search.core;

import com.welrerio.search.adapt.SearcherFactory;

import java.util.ArrayList;
import java.util.List;

public class SearchSearcherFactory {

    private SearchSearcherFactory() {
    }

    public static SearchSearcher getSearcher() {
        List<String> rpaths = new ArrayList<String>();
        rpaths.add("/data/data/com.welrerio.richmessage/ram/index");
        return SearcherFactory.getSearchSearcher(rpaths.toArray(new String[0]));
    }

    public static SearcherWrapper getSearcherWrapper() {
        // Blocks until background init ends, so the index thread and sleep strategy exist before a
        // wrapper is returned.
        SearchGlobalSession.waitInitCompleted();
        return new SearcherWrapper(getSearcher());
    }

}
