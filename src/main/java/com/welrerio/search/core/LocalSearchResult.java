package com.welrerio.search.core;

import com.welrerio.search.adapt.SearchDocument;
import com.welrerio.search.util.LazyloadException;

import java.io.IOException;

import org.apache.lucene.search.ScoreDoc;

/**
 * One hit of the local index; its document is read from the searcher on first use.
 */
public class LocalSearchResult implements SearchResult {

    private final ScoreDoc _hit;

    private final SearchSearcher _searcher;

    private SearchDocument _document;

    public LocalSearchResult(ScoreDoc hit, SearchSearcher searcher) {
        _hit = hit;
        _searcher = searcher;
    }

    public synchronized SearchDocument getDocument() {
        if (_document == null) {
            try {
                _document = new SearchDocument(_searcher.getLuceneSearcher().doc(_hit.doc));
                _document.setLuceneInternalID(_hit.doc);
            } catch (IOException e) {
                throw new LazyloadException(e);
            }
        }
        return _document;
    }

    @Override
    public String getMime() {
        return getDocument().getMime();
    }

    @Override
    public boolean isGoogleItem() {
        return false;
    }
}
