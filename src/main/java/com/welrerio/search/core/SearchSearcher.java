/*
 * Contract for searchers over index directories: result-list searches with optional filter, limit
 * and sort, a raw ScoreDoc search used by SearcherWrapper.searchFromEngine, access to the Lucene
 * searcher, and release, which callers invoke when finished.
 */
package com.welrerio.search.core;

import com.welrerio.search.adapt.SearchException;

import org.apache.lucene.search.Filter;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Sort;

public interface SearchSearcher {

    LocalSearchResultList search(String queryString, int limit) throws SearchException;

    LocalSearchResultList search(String fullQueryString, Filter filter, int limit, Sort sort) throws SearchException;
    
    ScoreDoc[] searchForUi(String query,Filter filter,Sort sort);
    
    LocalSearchResultList search(String fullQueryString, Filter filter, Sort sort) throws SearchException;

    void release();
    
    Searcher getLuceneSearcher();
    
    String[] indexDirs();
    
}
