package com.welrerio.search.adapt;

/**
 * A query text that Lucene's parser rejects.
 */
public class SearchQueryException extends SearchException
{
	private static final long serialVersionUID = 1L;

	public SearchQueryException(Throwable t)
	{
		super(t);
	}
}
