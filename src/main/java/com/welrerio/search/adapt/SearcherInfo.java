/*
 * Cache entry for one index directory, holding its Lucene searcher, a holder count and an update
 * flag; SearcherFactory reopens the searcher only when it is flagged and has no holders.
 */
package com.welrerio.search.adapt;

import org.apache.lucene.search.Searcher;

public class SearcherInfo
{
	public boolean isUpdated;
	public int refCount;
    public Searcher searcher;
    
    public SearcherInfo(Searcher searcher)
    {
        this.searcher = searcher;
    }
    
    public void increaseRef()
    {
    	refCount ++;
    }
    
    public void decreaseRef()
    {
    	refCount --;
    }
    
    public int ref()
    {
    	return refCount;
    }
    
    public void reset()
    {
    	isUpdated = false;
    	refCount = 0;
    }
}
