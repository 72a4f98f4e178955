package com.welrerio.search.adapt.index;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cn.smart.SmartChineseAnalyzer;
import org.apache.lucene.util.Version;

/**
 * Settings shared by indexing and searching: both must analyze text the same way.
 */
public class SearchIndexConfig
{
	public static final Version LUCENE_VERSION = Version.LUCENE_36;

	private static final Analyzer DEFAULT_ANALYZER = new SmartChineseAnalyzer(LUCENE_VERSION);

	private SearchIndexConfig()
	{
	}

	/**
	 * Chinese words and Latin words (lower-cased, stemmed).
	 */
	public static Analyzer getDefaultAnalyzer()
	{
		return DEFAULT_ANALYZER;
	}
}
