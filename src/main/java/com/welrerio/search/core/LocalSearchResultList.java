package com.welrerio.search.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.ScoreDoc;

/**
 * The hits of one search of the local index, in the searcher's order.
 */
public class LocalSearchResultList extends SearchResultList<LocalSearchResult> {

    private final List<LocalSearchResult> _results = new ArrayList<LocalSearchResult>();

    public LocalSearchResultList() {
    }

    public LocalSearchResultList(ScoreDoc[] hits, SearchSearcher searcher) {
        for (ScoreDoc hit : hits) {
            _results.add(new LocalSearchResult(hit, searcher));
        }
    }

    @Override
    public LocalSearchResult get(int location) {
        return _results.get(location);
    }

    @Override
    public int size() {
        return _results.size();
    }

    @Override
    public String getMime(int position) {
        return get(position).getMime();
    }
}
