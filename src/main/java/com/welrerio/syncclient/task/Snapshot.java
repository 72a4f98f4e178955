/*
 * Pairs a snapshot string with a category and an optional object; valid() needs non-empty text and
 * a category other than -1.
 */
package com.welrerio.syncclient.task;

import com.welrerio.syncclient.utils.StringUtils;

public class Snapshot
{
	public Snapshot(int category, String snapshot, Object obj)
	{
		this.category = category;
		this.snapshot = snapshot;
		this.obj = obj;
	}

	public int category;
	public String snapshot;
	public Object obj;

	public boolean valid()
	{
		return !StringUtils.isEmpty(snapshot) && category != -1;
	}

	/**
	 * For example, text "abc" with category 2 gives "abc.2".
	 */
	public String hash()
	{
		return snapshot + "." + category;
	}
}
