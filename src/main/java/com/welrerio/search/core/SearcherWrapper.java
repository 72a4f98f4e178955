/*
 * Turns user query text into Lucene searches. The static searchFromEngine opens its own searcher
 * and parses the text. When the text names no type, it narrows the query by the searchable
 * categories, then returns matching document ids and releases the searcher on every path. The
 * instance methods pass the parsed text straight to the wrapped searcher without that narrowing;
 * release frees the wrapped searcher.
 */
package com.welrerio.search.core;

import com.welrerio.search.adapt.SearchException;
import com.welrerio.search.adapt.SearchQuery;
import com.welrerio.search.util.LoggerFactory;
import com.welrerio.search.util.SearchUtil;
import com.welrerio.search.util.StringUtil;
import com.welrerio.search.util.TimeWatcher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.ScoreDoc;

public class SearcherWrapper {

    private SearchSearcher _searcher;

    public SearcherWrapper(SearchSearcher searcher) {
        _searcher = searcher;
    }

    /**
     * Splits the preference registry by value: true entries go to searchable, false ones to
     * unsearchable.
     */
    private static void categorizeMimes(List<String> searchable, List<String> unsearchable) {
        for (Map.Entry<String, Boolean> entry : SearchPreferenceManager.getInstance().getPreferences().entrySet()) {
            if (entry.getValue()) {
                searchable.add(entry.getKey());
            } else {
                unsearchable.add(entry.getKey());
            }
        }
    }
    
    public static List<Integer> searchFromEngine(String key) {
        SearchSearcher searcher = SearchSearcherFactory.getSearcher();
        SearchQuery luceneQuery = null;
        try {
            luceneQuery = QueryProcesser.parseQuery(key);
            // With no type clause and no searchable category nothing can match, so null is
            // returned without searching.
            if (!luceneQuery.hasTypeClause() && !appendPreferenceTypes(luceneQuery)) {
                searcher.release();
                return null;
            }
            if (SearchUtil.LOGD) {
                LoggerFactory.logger.error(SearcherWrapper.class,"search uri fully query string:", luceneQuery.queryString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Parse failures are only printed; a null query then ends the call with null.
        if (luceneQuery == null) {
            searcher.release();
            return null;
        }
        
        List<Integer> ids = null;
        ScoreDoc[] scoreDocs = searcher.searchForUi(luceneQuery.queryString(), luceneQuery.getFilter(), luceneQuery.getSort());
        searcher.release();
        // Ids keep the searcher's ScoreDoc order; a null array yields null rather than an empty
        // list.
        if (scoreDocs != null) {
            ids = new ArrayList<Integer>(scoreDocs.length);
            for(ScoreDoc scoreDoc : scoreDocs) {
                ids.add(scoreDoc.doc);
            }
        }
        return ids;
    }

    private static boolean appendPreferenceTypes(SearchQuery luceneQuery) {
        boolean status = true;
        List<String> searchable = new LinkedList<String>();
        List<String> unsearchable = new LinkedList<String>();
        categorizeMimes(searchable, unsearchable);
        if (searchable.size() == 0) { // No one is searchable
            status = false;
        } else if (unsearchable.size() == 0) { // All the mimes are searchable
            ;// do nothing.
        } else {
            // The shorter list becomes the clause, and ties use the inclusive form. With app and
            // web searchable and seven others not, 2 <= 7 gives "+type:(app OR web)"; with only
            // two unsearchable it gives a "-type:(...)" clause over those two.
            if (searchable.size() <= unsearchable.size()) {
                luceneQuery.appendQuery("+type:(");
                luceneQuery.appendQuery(StringUtil.joinString(" OR ", searchable));
                luceneQuery.appendQuery(")");
            } else {
                luceneQuery.appendQuery("-type:(");
                luceneQuery.appendQuery(StringUtil.joinString(" OR ", unsearchable));
                luceneQuery.appendQuery(")");
            }
        }
        return status;
    }

    public LocalSearchResultList search(String key) throws SearchException {
        TimeWatcher watcher = TimeWatcher.getInstance();
        SearchQuery luceneQuery = QueryProcesser.parseQuery(key);
        watcher.show(SearcherWrapper.class, "parse query returned in");
        if (SearchUtil.LOGD) {
            LoggerFactory.logger.info(getClass(),"fully query string:", luceneQuery.queryString());
        }
        return _searcher.search(luceneQuery.queryString(), luceneQuery.getFilter(), luceneQuery.getSort());
    }

    public LocalSearchResultList search(String key, int limit) throws SearchException {
        TimeWatcher watcher = TimeWatcher.getInstance();
        SearchQuery luceneQuery = QueryProcesser.parseQuery(key);
        watcher.show(SearcherWrapper.class, "parse query returned in");
        return _searcher.search(luceneQuery.queryString(), luceneQuery.getFilter(), limit, luceneQuery.getSort());
    }

    public void release() {
        _searcher.release();
    }
}
