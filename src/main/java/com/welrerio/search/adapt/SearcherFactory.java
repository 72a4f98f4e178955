/*
 * Hands out SearchSearcher instances backed by Lucene searchers that are cached per index
 * directory in IndexSystem.SEARCHER_CACHE, each entry a SearcherInfo with a holder count. Each
 * getSearchSearcher call raises the count of every directory it opens, and releaseSearchSearcher
 * lowers the count of every directory the returned searcher lists, so callers must pair the two
 * calls. A cached searcher is reopened only when its entry is flagged updated and its count is
 * zero. When no directory can be opened, DummySearcherImpl.INSTANCE is returned rather than null.
 */
package com.welrerio.search.adapt;

import com.welrerio.search.core.DummySearcherImpl;
import com.welrerio.search.core.IndexSystem;
import com.welrerio.search.core.SearchSearcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.store.NIOFSDirectory;

public class SearcherFactory
{
	/**
	 * The directory is stored in the SearcherImpl so that a later release lowers the count of this
	 * same cache entry.
	 */
	public static synchronized  SearchSearcher getSearchSearcher(String indexDir)
	{
	    final Searcher luceneSearcher = getSearcher(indexDir);
	    return luceneSearcher == null ? DummySearcherImpl.INSTANCE
	            : new SearcherImpl(luceneSearcher, new String[]
	            {
	                indexDir
	            });
	}
	
	public static synchronized SearchSearcher getSearchSearcher(String[] indexDirs)
	{
	    // A one-element array takes the single-directory path and gets no MultiSearcher. An empty
	    // array skips the loop and yields DummySearcherImpl.INSTANCE.
	    if (!isSingleIndexDir(indexDirs))
	    {
	        final List<Searcher> searchers = new ArrayList<Searcher>(indexDirs.length);
	        final List<String> acquiredDirs = new ArrayList<String>(indexDirs.length);
	        // Directories that fail to open are skipped. For {"a","b","c"} where "b" fails, the
	        // MultiSearcher spans a and c, and only their counts rise by one.
	        for (int i = 0; i < indexDirs.length; i++) 
	        {
	            final Searcher searcher = getSearcher(indexDirs[i]);
	            if (searcher != null)
	            {
	                searchers.add(searcher);
	                acquiredDirs.add(indexDirs[i]);
	            }
	        }
	        
	        if (searchers.isEmpty())
	        {
	            return DummySearcherImpl.INSTANCE;
	        }
	        
	        try
	        {
	            Searcher[] rs = new Searcher[searchers.size()];
	            searchers.toArray(rs);
	            return new SearcherImpl(new MultiSearcher(rs), indexDirs);
	        }
	        catch (IOException e)
	        {
	            // The MultiSearcher constructor declares IOException. On failure, the counts
	            // already taken for the opened directories are given back, so those entries can
	            // still be reopened later.
	            for (String dir : acquiredDirs)
	            {
	                releaseSearchSearcher(dir);
	            }
	            return DummySearcherImpl.INSTANCE;
	        }
	    }
	    else
	    {
	        return getSearchSearcher(indexDirs[0]);
	    }
	}

	private static boolean isSingleIndexDir(String[] indexDirs) 
	{
		return indexDirs.length == 1;
	}
	
	public static synchronized void releaseSearchSearcher(SearchSearcher searcher)
	{
	    String[] indexDirs = searcher.indexDirs();
	    for (String dir : indexDirs)
	    {
	    	releaseSearchSearcher(dir);
	    }
	}
	
	public static synchronized void clear() 
	{
		// Closes every cached searcher and then drops all entries, discarding their counts whether
		// or not holders remain.
		Iterator<Map.Entry<String, SearcherInfo>> iter = IndexSystem.SEARCHER_CACHE.iterator();
		while (iter.hasNext())
		{
			Map.Entry<String, SearcherInfo> entry = iter.next();
			SearcherInfo info = entry.getValue();
			closeSearcher(info.searcher);
		}
		
		IndexSystem.SEARCHER_CACHE.clear();
	}

    /**
     * Returns the cached searcher for a directory, opening one on first use, and raises its count.
     * Any exception thrown while opening yields null and adds no cache entry.
     */
    private static Searcher getSearcher(String indexDir)
    {
		Searcher searcher = null;
		SearcherInfo info = IndexSystem.SEARCHER_CACHE.get(indexDir);
		
		try
		{
			if (info == null)
			{
				info = newSearcherInfo(indexDir);
			}
			else
			{
				if (needsReopenSearcher(info))
				{
					// Clears the flag and the count once the searchers are swapped. The increase below
					// then makes this caller the only holder.
					reopenSearcher(info, indexDir);
					info.reset();
				}
			}
			
			info.increaseRef();
			
			searcher = info.searcher;
		}
		catch (IOException e)
		{
			
		}
		catch (Exception e)
		{
		
		}
		return searcher;
	}
    
	private static boolean needsReopenSearcher(SearcherInfo info) 
	{
		// Reopening while a holder still uses the searcher would close it under that holder, so
		// the count must be zero.
		return info.ref() == 0 && info.isUpdated;
	}
	
    private static void reopenSearcher(SearcherInfo info, String indexDir) throws IOException
    {
    	closeSearcher(info.searcher);
    	File file = new File(indexDir);
        NIOFSDirectory directory = new NIOFSDirectory(file);
        info.searcher = new IndexSearcher(directory);
    }
    
    private static SearcherInfo newSearcherInfo(String indexDir) throws IOException
    {
        File file = new File(indexDir);
        NIOFSDirectory directory = new NIOFSDirectory(file);
        SearcherInfo info = new SearcherInfo(new IndexSearcher(directory));
        // The entry is cached only after the IndexSearcher has opened, so a failed open leaves the
        // cache unchanged.
        IndexSystem.SEARCHER_CACHE.add(indexDir, info);
        return info;
    }

    /**
     * Unlike release, this closes the searcher whatever its count is.
     */
    public static void removeSearcherInfo(String indexDir)
    {
        SearcherInfo info = IndexSystem.SEARCHER_CACHE.remove(indexDir);
        if (info != null)
        {
            closeSearcher(info.searcher);
        }
    }
    
    private static void releaseSearchSearcher(String indexDir)
    {
    	SearcherInfo searcherInfo = IndexSystem.SEARCHER_CACHE.get(indexDir);
    	if (searcherInfo != null)
    	{
    		searcherInfo.decreaseRef();
    	}
    }

	private static void closeSearcher(Searcher searcher)
	{
		try
		{
			// An IOException on close is ignored, so clear keeps closing the remaining entries.
			searcher.close();
		}
		catch (IOException e)
		{

		}
	}
}
