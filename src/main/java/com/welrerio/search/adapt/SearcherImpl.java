/*
 * Runs queries against one Lucene searcher obtained from SearcherFactory. Query strings are parsed
 * over the searchable document fields with the default analyzer, with every term required. Results
 * come back as a LocalSearchResultList that holds the score docs together with this instance. When
 * no sort is given, hits are ordered by the "frq" field, highest first. Overloads without a hit
 * limit use the searcher's maxDoc, so that every match can be returned.
 */
package com.welrerio.search.adapt;

import com.welrerio.search.adapt.index.SearchIndexConfig;
import com.welrerio.search.core.LocalSearchResultList;
import com.welrerio.search.core.QueryProcesser;
import com.welrerio.search.core.SearchSearcher;
import com.welrerio.search.util.TimeWatcher;

import java.io.IOException;

import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;

public class SearcherImpl implements SearchSearcher
{
    public static final int MAX_MATCHED_TERM = 100;

    /**
     * The clause limit is a static Lucene setting, so loading this class sets it for every
     * BooleanQuery in the JVM. A query that expands beyond 100 clauses raises Lucene's unchecked
     * TooManyClauses, which search does not convert.
     */
    static
    {
    	BooleanQuery.setMaxClauseCount(MAX_MATCHED_TERM);
    }
    
    private Searcher _searcher;
    
    private QueryParser _parser;
    
    private String[] _indexDirs;
    
    public SearcherImpl(Searcher searcher, String[] indexDirs)
    {
        _searcher = searcher;
        _parser = new SearchQueryParser(SearchDocument.SEARCHABLE_FIELDS, SearchIndexConfig
                .getDefaultAnalyzer());
        
        // terms of a query must all match
        _parser.setDefaultOperator(QueryParser.AND_OPERATOR);
        _indexDirs = indexDirs;
    }
    
    @Override
    public void release()
    {
        SearcherFactory.releaseSearchSearcher(this);
    }
    
    @Override
    public String[] indexDirs()
    {
        return _indexDirs;
    }

    @Override
    public Searcher getLuceneSearcher() 
    {
    	return _searcher;
    }
    
    @Override
    public LocalSearchResultList search(String queryString, Filter filter, int maxHits, Sort sort)
            throws SearchException
    {
        // A non-positive limit returns an empty list before any parsing, so even an unparseable
        // query raises nothing here.
        if (maxHits <= 0)
        {
            return new LocalSearchResultList();
        }
        
        try
        {
            ScoreDoc[] hits = null;
            final TimeWatcher watcher = TimeWatcher.getInstance();

            final Query query = _parser.parse(queryString);
            watcher.show(SearcherImpl.class,  "lucene query parse returned in");
            
            // The watcher is restarted after the parse timing is shown, so the search timing
            // excludes parsing.
            watcher.start();
			if (sort == null)
            {
            	// A reverse flag of true orders larger frq values first.
            	final Sort frqSort = new Sort(
            			new SortField("frq", SortField.LONG, true));   
                hits = _searcher.search(query, filter, maxHits, frqSort).scoreDocs;
                watcher.show(SearcherImpl.class, "lucene search returned in");
            }
            else
            {
                hits = _searcher.search(query, filter, maxHits, sort).scoreDocs;
                watcher.show(SearcherImpl.class, "lucene search (sort) returned in");
            }            

            // The list receives this searcher along with the hits, since Lucene doc ids only
            // resolve against the searcher that produced them.
            return new LocalSearchResultList(hits, this);
        }
        catch (IOException e)
        {
            throw new SearchException(e);
        }
        catch (ParseException e)
        {
            throw new SearchQueryException(e);
        }
    }
    
    @Override
    public LocalSearchResultList search(String queryString, int maxHits) throws SearchException
    {
    	// QueryProcesser turns the raw string into a SearchQuery, whose query text, filter and
    	// sort feed the four-argument search.
    	final SearchQuery searchQuery = QueryProcesser.parseQuery(queryString);
    	return search(searchQuery.queryString(), searchQuery.getFilter(), maxHits, searchQuery.getSort());
    }

    public LocalSearchResultList search(String queryString) throws SearchException
    {
        int maxDoc;
		try 
		{
			// Using maxDoc as the limit lets every match through. On an empty index maxDoc is 0,
			// and the four-argument search then returns an empty list.
			maxDoc = getLuceneSearcher().maxDoc();
		} 
		catch (IOException e) 
		{
			throw new SearchException(e);
		}
		return search(queryString, maxDoc);
    }
    
	@Override
	public LocalSearchResultList search(String queryString, Filter filter, Sort sort) throws SearchException 
	{
        int maxDoc;
		try 
		{
			maxDoc = getLuceneSearcher().maxDoc();
		} 
		catch (IOException e) 
		{
			throw new SearchException(e);
		}
		return search(queryString, filter, maxDoc, sort);
	}
	
	/**
	 * Returns null when the index is empty or when reading or parsing fails, in which case the
	 * error is only printed. Otherwise it returns the raw score docs, sorted as in search.
	 */
	@Override
	public org.apache.lucene.search.ScoreDoc[] searchForUi(String queryString, Filter filter, Sort sort)
	{
		ScoreDoc[] scoreDocs = null;
        int maxDoc;
		try 
		{
			maxDoc = getLuceneSearcher().maxDoc();
			if(maxDoc<=0)
				return scoreDocs;
			final Query query = _parser.parse(queryString);
			if (sort == null)
			{
				final Sort frqSort = new Sort(
						new SortField("frq",
								SortField.LONG, true));
				scoreDocs = _searcher.search(query, filter, maxDoc, frqSort).scoreDocs;
			} 
			else 
			{
				scoreDocs = _searcher.search(query, filter, maxDoc, sort).scoreDocs;
			}
			
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return scoreDocs;
	}
}
