package com.welrerio.search.adapt.index;

import com.welrerio.search.adapt.SearchDocument;
import com.welrerio.search.adapt.SearcherInfo;
import com.welrerio.search.core.IndexSystem;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.NIOFSDirectory;

/**
 * Writes documents into an index directory, one open writer a directory. Each change is
 * committed, and the directory's cached searcher is flagged so that it is reopened once free.
 */
public class SearchIndexWriter
{
	private static final Map<String, IndexWriter> WRITERS = new HashMap<String, IndexWriter>();

	private SearchIndexWriter()
	{
	}

	/**
	 * Adds the document, or replaces the one with the same internal id.
	 */
	public static synchronized void updateDocument(String indexDir, SearchDocument doc) throws IOException
	{
		IndexWriter writer = getWriter(indexDir);
		writer.updateDocument(new Term(SearchDocument.INTERNAL_ID_FIELD, doc.getInternalID()), doc.getDocument());
		commit(indexDir, writer);
	}

	/**
	 * Deletes the documents whose field holds value (an untokenized field).
	 */
	public static synchronized void deleteDocuments(String indexDir, String field, String value) throws IOException
	{
		IndexWriter writer = getWriter(indexDir);
		writer.deleteDocuments(new Term(field, value));
		commit(indexDir, writer);
	}

	public static synchronized void close(String indexDir) throws IOException
	{
		IndexWriter writer = WRITERS.remove(indexDir);
		if (writer != null)
		{
			writer.close();
		}
	}

	private static IndexWriter getWriter(String indexDir) throws IOException
	{
		IndexWriter writer = WRITERS.get(indexDir);
		if (writer == null)
		{
			File dir = new File(indexDir);
			dir.mkdirs();
			writer = new IndexWriter(new NIOFSDirectory(dir), new IndexWriterConfig(SearchIndexConfig.LUCENE_VERSION,
					SearchIndexConfig.getDefaultAnalyzer()));
			WRITERS.put(indexDir, writer);
		}
		return writer;
	}

	private static void commit(String indexDir, IndexWriter writer) throws IOException
	{
		writer.commit();
		SearcherInfo info = IndexSystem.SEARCHER_CACHE.get(indexDir);
		if (info != null)
		{
			info.isUpdated = true;
		}
	}
}
