package com.welrerio.search.adapt;

import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Sort;

/**
 * A user query turned into Lucene query text, with its filter and sort (null: none, and the
 * searcher's default order).
 */
public class SearchQuery
{
	private final StringBuilder _query = new StringBuilder();

	private final boolean _hasTypeClause;

	private final Filter _filter;

	private final Sort _sort;

	public SearchQuery(String query, boolean hasTypeClause, Filter filter, Sort sort)
	{
		_query.append(query);
		_hasTypeClause = hasTypeClause;
		_filter = filter;
		_sort = sort;
	}

	public String queryString()
	{
		return _query.toString();
	}

	public Filter getFilter()
	{
		return _filter;
	}

	public Sort getSort()
	{
		return _sort;
	}

	/**
	 * True when the user's query names a type ("type:message").
	 */
	public boolean hasTypeClause()
	{
		return _hasTypeClause;
	}

	/**
	 * Appends text as it is; the query text ends with a space, so a clause appended first
	 * stands apart.
	 */
	public void appendQuery(String text)
	{
		_query.append(text);
	}
}
