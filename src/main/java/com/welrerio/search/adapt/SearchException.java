package com.welrerio.search.adapt;

import com.welrerio.search.util.BaseSearchException;

/**
 * A search that could not be run: the index could not be read, or the query not parsed.
 */
public class SearchException extends BaseSearchException
{
	private static final long serialVersionUID = 1L;

	public SearchException(String message)
	{
		super(message);
	}

	public SearchException(Throwable t)
	{
		super(t);
	}
}
