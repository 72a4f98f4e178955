/*
 * Exposes Lucene search hits through Android's cursor API without any columns. getCount reports
 * the number of hits, and respond copies one hit's stored fields into a Bundle. The searcher
 * wrapper is taken from SearchSearcherFactory in the constructor and released once, by close or
 * finalize. Only the single-argument constructor extracts keywords.
 */
package com.welrerio.search.adapt;

import android.database.AbstractWindowedCursor;
import android.os.Bundle;

import com.welrerio.search.core.LocalSearchResultList;
import com.welrerio.search.core.QueryProcesser;
import com.welrerio.search.core.SearchSearcherFactory;
import com.welrerio.search.core.SearcherWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;

public class SearcherCursor extends AbstractWindowedCursor
{

	private List<String> _keywords;

	private LocalSearchResultList _result = null;

	private SearcherWrapper _searcherWrapper;

	public SearcherCursor(String query) throws SearchException
	{
		_searcherWrapper= SearchSearcherFactory.getSearcherWrapper();
		_result = _searcherWrapper.search(query);
		createKeyword(query);
	}

	public SearcherCursor(String query, int num) throws SearchException
	{
		_searcherWrapper= SearchSearcherFactory.getSearcherWrapper();
		_result = _searcherWrapper.search(query,num);
	}

	/**
	 * Extracts the keywords that follow the term after the last ':' in the query.
	 */
	private void createKeyword(String query) throws SearchException
	{
		int index = query.lastIndexOf(":");
		if (index + 1 <= 0 || index + 1 >= query.length())
		{
			return;
		}
		index++;
		char at = query.charAt(index);
		for (; index < query.length(); index++)
		{
			char ch = query.charAt(index);
			if ((Character.isSpaceChar(ch) && at != '(') || (ch == ')' && at == '('))
			{
				break;
			}
		}
		index++;
		if (index < query.length())
		{
			query = query.substring(index);
			_keywords = QueryProcesser.extractKeywords(query);
		}
	}

	@Override
	public int getCount()
	{
		return _result == null ? 0 : _result.size();
	}

	@Override
	public Bundle respond(Bundle extras)
	{
		// The "position" extra is a string; when it is absent, the current cursor position is
		// used. A bad number, a position out of range or null extras all return null.
		int position;
		Document doc;
		try
		{
			String pos = extras.getString("position");
			if (pos != null)
			{
				position = Integer.valueOf(pos);
			}
			else
			{
				position = getPosition();
			}
			doc = _result.get(position).getDocument().getDocument();
			if(doc==null){
				return null;
			}
		}
		catch (Exception e)
		{
			return null;
		}

		if (position == 0)
		{
			// Only position 0 gets the keyword list, which may be null.
			extras.putStringArrayList("keywords", (ArrayList<String>) _keywords);
		}

		Iterator<Fieldable> iter = doc.getFields().iterator();
		while (iter.hasNext())
		{
			String name = iter.next().name();
			extras.putString(name, doc.getField(name).stringValue());
		}
		return extras;
	}

	@Override
	public String[] getColumnNames()
	{
		// No columns; hit data is available only through respond.
		return new String[0];
	}

	@Override
	public void close()
	{
		releaseSearcher();
		super.close();
	}

	@Override
	protected void finalize()
	{
		releaseSearcher();
		super.finalize();
	}
	/**
	 * Release searcher
	 */
	private void releaseSearcher()
	{
		// Nulling the reference means release runs at most once, even when both close and finalize
		// run.
		if (_searcherWrapper != null)
		{
			_searcherWrapper.release();
			_searcherWrapper=null;
		}
	}

}
