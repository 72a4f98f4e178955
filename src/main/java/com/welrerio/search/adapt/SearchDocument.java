/*
 * Wraps a Lucene Document with setters and getters for a fixed set of field names. Every setter
 * goes through setIndexedField or setNonIndexedField into setField(Field). That method overwrites
 * the value of an existing field with the same name rather than adding a second one, so each name
 * holds one value. Size, time and duration values are padded to fixed widths through
 * StringUtil.valueOfString. setResourceID and setUserID rebuild the _id field from the mime, user
 * ID and resource ID or location, so setMime must run before them. updateBoost turns the mime
 * boost and the modification date into the document boost and also stores it in the frq field.
 */
package com.welrerio.search.adapt;

import com.welrerio.search.core.MimeBoostTable;
import com.welrerio.search.core.SearchBuiltinMimes;
import com.welrerio.search.util.StringUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Fieldable;

public class SearchDocument implements Serializable
{
	private static final long serialVersionUID = 110572358086742607L;

	public static final String INTERNAL_ID_FIELD = "_id";

	public static final String RESOURCE_ID_FIELD = "resource_id";

	public static final String LAUNCH_URI_FIELD = "launch_uri";

	public static final String USER_ID_FIELD = "user_id";

	public static final String TITLE_FIELD = "title";

	public static final String CONTENT_FIELD = "content";

	public static final String WORD_CONTENT_FIELD = "word_content";

	public static final String DISPLAY_DATE_FIELD = "display_date";

	public static final String MIME_FIELD = "mime";

	public static final String TYPE_FIELD = "type";

	public static final String LAST_MODIFIED_TIME_FIELD = "time";

	public final static String SORT_FIELD_POSTFIX = "ForSort";

	public static final String DURATION_FILED = "duration";

	public static final String LOCATION_FIELD = "location";

	public static final String SIZE_FIELD = "size";

	public static final String FREQUENCY_FIELD = "frq";

	public static final String SUBJECT_FIELD = "subject";

	public static final String NAME_FIELD = "name";

	// fields padded to a fixed length so they sort correctly as strings
	public static final Map<String, Integer> FIXED_LEN_FIELDS;

	static
	{
		FIXED_LEN_FIELDS = new HashMap<String, Integer>();
		// Widths used by fixLength: size is 11 characters, time 14 and duration 6.
		FIXED_LEN_FIELDS.put(SIZE_FIELD, 11);
		FIXED_LEN_FIELDS.put(LAST_MODIFIED_TIME_FIELD, 14);
		FIXED_LEN_FIELDS.put(DURATION_FILED, 6);
	}

	/**
	 * Both entries are tokenized fields, filled by setContent and setCharContent.
	 */
	public static final String[] SEARCHABLE_FIELDS = getSearchableFields();

	/**
	 * Stays 0 until a caller sets it.
	 */
	protected int _luceneInternalID = 0;

	protected Document _doc;

	public SearchDocument()
	{
		_doc = new Document();
	}

	public SearchDocument(Document doc)
	{
		_doc = doc;
	}

	public void setLuceneInternalID(int id)
	{
		_luceneInternalID = id;
	}

	public int getLuceneInternalID()
	{
		return _luceneInternalID;
	}

	public Document getDocument()
	{
		return _doc;
	}

	public void setLocation(String location)
	{
		setIndexedField(LOCATION_FIELD, location, true, false);
	}

	public void setResourceID(String resourceID)
	{
		setIndexedField(RESOURCE_ID_FIELD, resourceID, true, false);
		setInternalID();
	}

	public String getResourceID()
	{
		return getFieldValue(RESOURCE_ID_FIELD);
	}

	public void setUserID(String userID)
	{
		setIndexedField(USER_ID_FIELD, userID, true, false);
		setInternalID();
	}

	public String getUserID()
	{
		return getFieldValue(USER_ID_FIELD);
	}

	public void setTitle(String title)
	{
		setIndexedField(TITLE_FIELD, title, true, false);
	}

	public String getTitle()
	{
		return getFieldValue(TITLE_FIELD);
	}

	public void setLaunchURI(String content)
	{
		// Stored but never indexed, so it can be read back but not searched.
		setNonIndexedField(LAUNCH_URI_FIELD, content, true);
	}

	public String getLaunchURI()
	{
		return getFieldValue(LAUNCH_URI_FIELD);
	}

	public void setContent(String content)
	{
		// Analyzed but not stored, so a document loaded back from the index has no content value.
		setIndexedField(CONTENT_FIELD, content, false, true);
	}

	public String getContent()
	{
		return getFieldValue(CONTENT_FIELD);
	}

	public void setCharContent(String content)
	{
		setIndexedField(WORD_CONTENT_FIELD, content, false, true);
	}

	public String getCharContent()
	{
		return getFieldValue(WORD_CONTENT_FIELD);
	}

	public void setMime(String mimeType)
	{
		setIndexedField(MIME_FIELD, mimeType, true, false);
	}

	public String getMime()
	{
		return getFieldValue(MIME_FIELD);
	}

	public void setType(String type)
	{
		// The only typed setter that is both stored and tokenized.
		setIndexedField(TYPE_FIELD, type, true, true);
	}

	public String getType()
	{
		return getFieldValue(TYPE_FIELD);
	}

	public String getSize()
	{
		return getFieldValue(SIZE_FIELD);
	}

	public void setSize(long size)
	{
		setIndexedField(SIZE_FIELD, new Long(size).toString(), true, false);
	}

	public void setLastModifiedTime(long time)
	{
		setIndexedField(LAST_MODIFIED_TIME_FIELD, Long.toString(time), true, false);
	}

	/**
	 * Returns 0 when the time field is missing or cannot be parsed.
	 */
	public long getLastModifiedTime()
	{
		String time = getFieldValue(LAST_MODIFIED_TIME_FIELD);
		long modifiedTime = 0;
		if (time != null && time.length() != 0)
		{
			try
			{
				modifiedTime = Long.parseLong(time);
			}
			catch (Exception e)
			{
			}
		}
		return modifiedTime;
	}

	/**
	 * Calls getMime().equalsIgnoreCase, so the mime must already be set. APP documents key on
	 * location, others on resource ID. If both the user ID and the chosen value are null, the
	 * result is null and setIndexedField leaves _id unset.
	 */
	private void setInternalID()
	{
		String internalID;
		if (getMime().equalsIgnoreCase(SearchBuiltinMimes.APP.mime))
		{
			internalID = generateInternalID(getUserID(), getLocation());
		}
		else
		{
			internalID = generateInternalID(getUserID(), getResourceID());
		}
		setIndexedField(INTERNAL_ID_FIELD, internalID, true, false);
	}

	public static String generateInternalID(final String userID, String id)
	{
		if (userID != null)
		{
			id = userID + "/" + id;
		}
		return id;
	}

	public String getInternalID()
	{
		return getFieldValue(INTERNAL_ID_FIELD);
	}

	public String getLocation()
	{
		return getFieldValue(LOCATION_FIELD);
	}

	public void setFrequency(long fre)
	{
		setIndexedField(FREQUENCY_FIELD, String.valueOf(fre), true, false);
	}

	/**
	 * Throws NumberFormatException when frq was never set, since Long.parseLong rejects null.
	 */
	public long getFrequency()
	{
		String fre = getFieldValue(FREQUENCY_FIELD);
		return Long.parseLong(fre);
	}

	public void updateBoost()
	{
		_doc.setBoost(getBoost());
	}

	/**
	 * Starts from the current document boost, so each call builds on the result of the previous
	 * one. With boost 1.0, mime factor 0.5, month index 3 (zero-based), day 15 and hour 9, the
	 * result is 1.5*1000000 + 30000 + 1500 + 9 = 1531509. A missing time uses the current date.
	 */
	protected float getBoost()
	{
		float boost = _doc.getBoost();
		long lastModifiedTime = getLastModifiedTime();

		float timeBoost = 0;

		Date modifiedDate;
		if (lastModifiedTime == 0)
		{
			modifiedDate = new Date();
		}
		else
		{
			modifiedDate = new Date(lastModifiedTime);
		}
		timeBoost = modifiedDate.getDay() * 100 + modifiedDate.getHours();

		Float mimeTypeBoost = MimeBoostTable.getBoostFactor(getMime());
		boost += mimeTypeBoost;

		boost = (boost) * 1000000 + (modifiedDate.getMonth() * 10000) + (modifiedDate.getDate() * 100)
				+ (modifiedDate.getHours());
		setFrequency((long) boost);
		return boost;
	}

	/**
	 * When stored is false, no field is added at all.
	 */
	public void setNonIndexedField(String fieldName, String value, boolean stored)
	{
		if (value == null)
		{
			return;
		}

		if (stored)
		{
			setField(new Field(fieldName, value, Field.Store.YES, Field.Index.NO));
		}
	}

	/**
	 * A null value returns early, so passing null never clears an earlier value.
	 */
	public void setIndexedField(String fieldName, String value, boolean stored, boolean tokenized)
	{
		if (value == null)
		{
			return;
		}
		String newValue = fixLength(fieldName, value);
		setField(new Field(fieldName, newValue, stored ? Field.Store.YES : Field.Store.NO,
				tokenized ? Field.Index.ANALYZED : Field.Index.NOT_ANALYZED));
	}

	private String fixLength(String name, String value)
	{
		return FIXED_LEN_FIELDS.containsKey(name) ? StringUtil.valueOfString(value, FIXED_LEN_FIELDS.get(name))
				: value;
	}

	/**
	 * Trims after padding. A sortable tokenized field also gets an unstored, untokenized copy
	 * named with a "ForSort" suffix, so whole values can be sorted.
	 */
	public void setField(String fieldName, String value, FieldAttribute attr)
	{
		if (value == null)
		{
			return;			
		}
		
		value = fixLength(fieldName, value);
		if (attr.indexed)
		{
			setIndexedField(fieldName, value.trim(), attr.store, attr.tokenized);
			if (attr.sort && attr.tokenized)
			{
				setIndexedField(fieldName + SORT_FIELD_POSTFIX, value.trim(), false, false);
			}
		}
		else
		{
			setNonIndexedField(fieldName, value.trim(), attr.store);
		}
	}

	/**
	 * Only the value of an existing field changes; its store and index flags stay as first added.
	 */
	protected void setField(Field field)
	{
		Field modifyField = _doc.getField(field.name());
		if (modifyField == null)
		{
			_doc.add(field);
		}
		else
		{
			modifyField.setValue(field.stringValue());
		}
	}

	public String getFieldValue(String fieldName)
	{
		Field field = _doc.getField(fieldName);
		return field == null ? null : field.stringValue();
	}

	private static String[] getSearchableFields()
	{
		return new String[] { CONTENT_FIELD, WORD_CONTENT_FIELD };
	}

	/**
	 * One "name:value" line per field, in document order.
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		List<Fieldable> list = _doc.getFields();
		for (Fieldable f : list)
		{
			builder.append(f.name());
			builder.append(":");
			builder.append(f.stringValue());
			builder.append("\n");
		}
		return builder.toString();
	}
}
