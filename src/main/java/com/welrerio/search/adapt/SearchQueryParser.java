package com.welrerio.search.adapt;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.util.Version;

/**
 * Parses query text over the searchable fields; a term matches when any of them holds it.
 */
public class SearchQueryParser extends MultiFieldQueryParser
{
	public SearchQueryParser(String[] fields, Analyzer analyzer)
	{
		super(Version.LUCENE_36, fields, analyzer);
	}
}
