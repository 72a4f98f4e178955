package com.welrerio.search.core;

import org.apache.lucene.search.Filter;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Sort;

/**
 * The searcher handed out when no index can be opened: it finds nothing.
 */
public class DummySearcherImpl implements SearchSearcher {

    public static final SearchSearcher INSTANCE = new DummySearcherImpl();

    private DummySearcherImpl() {
    }

    @Override
    public LocalSearchResultList search(String queryString, int limit) {
        return new LocalSearchResultList();
    }

    @Override
    public LocalSearchResultList search(String fullQueryString, Filter filter, int limit, Sort sort) {
        return new LocalSearchResultList();
    }

    @Override
    public ScoreDoc[] searchForUi(String query, Filter filter, Sort sort) {
        return null;
    }

    @Override
    public LocalSearchResultList search(String fullQueryString, Filter filter, Sort sort) {
        return new LocalSearchResultList();
    }

    @Override
    public void release() {
    }

    @Override
    public Searcher getLuceneSearcher() {
        return null;
    }

    @Override
    public String[] indexDirs() {
        return new String[0];
    }
}
