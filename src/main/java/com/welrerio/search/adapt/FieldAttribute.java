package com.welrerio.search.adapt;

/**
 * How a field type goes into the Lucene document.
 */
public class FieldAttribute
{
	public boolean indexed;

	public boolean store;

	public boolean tokenized;

	public boolean sort;

	public FieldAttribute(boolean indexed, boolean store, boolean tokenized, boolean sort)
	{
		this.indexed = indexed;
		this.store = store;
		this.tokenized = tokenized;
		this.sort = sort;
	}
}
