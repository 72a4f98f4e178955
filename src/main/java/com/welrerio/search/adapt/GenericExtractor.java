/*
 * Converts content-provider rows into SearchData trees and back, driven by an XML schema read from
 * a raw resource. The static init(Context) must run before any instance reads its schema or uses
 * the ContentResolver. extractData parses the schema lazily and walks its elements. An element
 * with no "uri" attribute reads a column from the current row. An element with "uri" queries that
 * sub-URI and recurses once for each returned row. insertData goes the other way: it inserts at
 * the parent of the resource ID, then inserts each child under the URI the provider returned.
 */
package com.welrerio.search.adapt;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.welrerio.search.core.SearchData;
import com.welrerio.search.core.SearchDataFieldItem;
import com.welrerio.search.core.extractors.AbstractExtractor;
import com.welrerio.search.core.extractors.IncompatibleSchemaFormatException;
import com.welrerio.search.util.BaseSearchException;
import com.welrerio.search.util.LoggerFactory;
import com.welrerio.search.util.Mime;
import com.welrerio.search.util.OperationFailedException;
import com.welrerio.search.util.ResourceNotExistException;
import com.welrerio.search.util.SearchUtil;
import com.welrerio.search.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GenericExtractor extends AbstractExtractor
{

	/**
	 * Shared by all instances and set only by init; the resources and the resolver are reached
	 * through it.
	 */
	protected static Context _context;

	/**
	 * Cached parsed schema; it stays null until getSchema succeeds, and it is cleared again if
	 * loadSchema rejects it.
	 */
	private Document _schema;
	private int _schemaID;
	private Mime _mime;
	private String _rootUri;

	public static void init(Context context)
	{
		_context = context;
	}

	public GenericExtractor(int schemaID)
	{
		_schemaID = schemaID;
	}

	/**
	 * Parses the raw resource at most once per instance. Errors from XMLUtil propagate, and errors
	 * on closing the stream are only logged.
	 */
	private Document getSchema() throws BaseSearchException
	{
		if (_schema != null)
		{
			return _schema;
		}

		InputStream is = _context.getResources().openRawResource(_schemaID);
		try
		{
			_schema = XMLUtil.parseDocument(is);
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				LoggerFactory.logger.error(getClass(), e);
			}
		}

		try
		{
			loadSchema();
		}
		catch (IncompatibleSchemaFormatException e)
		{
			// Clearing the cache makes the next call parse and validate again, instead of
			// returning a rejected schema.
			_schema = null;
			throw e;
		}
		return _schema;
	}

	/**
	 * Stays null until getSchema has run loadSchema, which happens inside extractData.
	 */
	public Mime getMime()
	{
		return _mime;
	}

	/**
	 * The root element must carry non-empty mime, description and uri attributes; package may be
	 * empty. _mime is built before uri is checked, so a schema that lacks only uri still sets
	 * _mime before the exception.
	 */
	private void loadSchema() throws IncompatibleSchemaFormatException
	{
		Element e = _schema.getDocumentElement();
		String mime = XMLUtil.getNodeAttribute(e, "mime");
		String desc = XMLUtil.getNodeAttribute(e, "description");
		String pkg = XMLUtil.getNodeAttribute(e, "package");
		validateNonEmpty(mime, "mime");
		validateNonEmpty(desc, "description");
		_mime = new Mime(mime, desc, pkg);

		_rootUri = XMLUtil.getNodeAttribute(e, "uri");
		validateNonEmpty(_rootUri, "uri");
	}

	private void validateNonEmpty(String value, String desc) throws IncompatibleSchemaFormatException
	{
		if (StringUtil.isEmpty(value))
		{
			throw new IncompatibleSchemaFormatException(desc + " can not be empty");
		}
	}

	/**
	 * An empty resource ID returns null without touching the provider. Otherwise the record is
	 * inserted at the resource ID's parent URI.
	 */
	@Override
	public String insertData(SearchData sd)
	{
		String resourceID = sd.getResourceID();
		if (StringUtil.isEmpty(resourceID))
		{
			return null;
		}

		String uri = getRootUri(resourceID);
		return insertData(sd, Uri.parse(uri));
	}

	public static String getRootUri(String resourceID)
	{
		int end = resourceID.lastIndexOf("/");
		return resourceID.substring(0, end);
	}

	/**
	 * Returns the inserted URI as a string, or null if the provider returned null; in that case no
	 * children are inserted. The results of the child inserts are ignored.
	 */
	private String insertData(SearchData sd, Uri uri)
	{
		ContentValues values = buildValues(sd);
		if (SearchUtil.LOGD)
		{
			LoggerFactory.logger.info(getClass(), "insert into ", uri);
		}
		if (SearchUtil.LOGD)
		{
			LoggerFactory.logger.info(getClass(), sd.toString());
		}

		Uri inserted = _context.getContentResolver().insert(uri, values);
		if (SearchUtil.LOGD)
		{
			LoggerFactory.logger.info(getClass(), "inserted uri ", inserted);
		}
		if (inserted == null)
		{
			return null;
		}

		List<SearchData> children = sd.children();
		if (children != null)
		{
			for (SearchData child : children)
			{
				Uri suburi = buildSuburi(inserted, child.getUri());
				insertData(child, suburi);
			}
		}

		return inserted.toString();
	}

	/**
	 * Copies each field value under its name, skipping items marked ignoreInsert.
	 */
	private ContentValues buildValues(SearchData sd)
	{
		Map<String, SearchDataFieldItem> values = sd.values();
		Set<Map.Entry<String, SearchDataFieldItem>> entrySet = values.entrySet();
		ContentValues result = new ContentValues();
		for (Map.Entry<String, SearchDataFieldItem> e : entrySet)
		{
			String fieldName = e.getKey();
			SearchDataFieldItem item = e.getValue();
			if (item.ignoreInsert)
			{
				continue;
			}

			result.put(fieldName, item.fieldValue);
		}

		return result;
	}

	/**
	 * Needs init to have run first. The onEnd hook sees the fully built tree.
	 */
	@Override
	public SearchData extractData(String resourceID) throws BaseSearchException
	{
		SearchData searchData = new SearchData();
		Document schema = getSchema();

		Element root = schema.getDocumentElement();
		Uri uri = Uri.parse(resourceID);
		extractNode(searchData, root, uri);
		onEnd(searchData);
		return searchData;
	}

	/**
	 * Subclasses override this hook to post-process the extracted data; the default does nothing.
	 */
	protected void onEnd(SearchData sd) throws BaseSearchException
	{
	}

	/**
	 * Overridable query used only for a node's own row; extractSubNode queries the resolver
	 * directly.
	 */
	protected Cursor query(ContentResolver contentResolver, Uri contentUri)
	{
		return contentResolver.query(contentUri, null, null, null, null);
	}

	/**
	 * Copies the schema element's attributes and the resource_id onto the data. A null or empty
	 * cursor throws ResourceNotExistException.
	 */
	private void extractNode(SearchData searchData, Node node, Uri contentUri) throws ResourceNotExistException,
			OperationFailedException
	{
		copyNodeAttributes(searchData, node);
		searchData.setAttribute(SearchDocument.RESOURCE_ID_FIELD, contentUri.toString());

		Cursor c = null;
		try
		{
			c = query(_context.getContentResolver(), contentUri);
			if (c == null || c.getCount() == 0)
			{
				throw new ResourceNotExistException(contentUri.toString());
			}

			// Only the first row is read, even if the query returns more.
			c.moveToNext();
			NodeList subNodes = node.getChildNodes();
			int imax = subNodes.getLength();
			for (int i = 0; i < imax; ++i)
			{
				Node subNode = subNodes.item(i);
				if (subNode.getNodeType() != Node.ELEMENT_NODE)
				{
					continue;
				}

				String uri = XMLUtil.getNodeAttribute(subNode, "uri");
				if (StringUtil.isEmpty(uri))
				{
					String fieldName = subNode.getNodeName();
					String value = getContentValue(c, fieldName);
					String type = XMLUtil.getNodeAttribute(subNode, "type");
					// media provider stores times in seconds; convert to milliseconds
					if ("media".equals(contentUri.getAuthority())
							&& "time".equals(type))
					{
						// Appending digits multiplies by 1000, so "1234" seconds becomes "1234000"
						// milliseconds.
						value += "000";
					}
					searchData.addField(fieldName, value, type);
				}
				else
				{
					Uri subContentUri = buildSuburi(contentUri, uri);
					extractSubNode(searchData, subContentUri, subNode);
				}
			}
		}
		catch (IllegalStateException e)
		{
			// Cursor access errors such as a missing column are rethrown as
			// OperationFailedException.
			throw new OperationFailedException(e);
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}

	private void copyNodeAttributes(SearchData searchData, Node node)
	{
		NamedNodeMap atts = node.getAttributes();
		int imax = atts.getLength();
		for (int i = 0; i < imax; ++i)
		{
			Node attNode = atts.item(i);
			String name = attNode.getNodeName();
			String value = attNode.getNodeValue();
			searchData.setAttribute(name, value);
		}
	}

	/**
	 * A null cursor just adds nothing, whereas extractNode throws. Each row's _id is appended to
	 * the URI, and extractNode fills a new child; any child failure propagates.
	 */
	private void extractSubNode(SearchData searchData, Uri contentUri, Node node) throws ResourceNotExistException,
			OperationFailedException
	{
		Cursor c = null;
		try
		{
			c = _context.getContentResolver().query(contentUri, null, null, null, null);
			if (c == null)
			{
				return;
			}

			while (c.moveToNext())
			{
				final String id = c.getString(c.getColumnIndexOrThrow("_id"));
				SearchData subSearchData = searchData.newChild();
				Uri subContentUri = Uri.withAppendedPath(contentUri, id);
				extractNode(subSearchData, node, subContentUri);
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}

	private static String getContentValue(Cursor c, String key)
	{
		return c.getString(c.getColumnIndexOrThrow(key));
	}

	private static Uri buildSuburi(Uri contentUri, String suburi)
	{
		return suburi.startsWith("content://") ? Uri.parse(suburi) : Uri.withAppendedPath(contentUri, suburi);
	}

	public String getUri()
	{
		return _rootUri;
	}
}
