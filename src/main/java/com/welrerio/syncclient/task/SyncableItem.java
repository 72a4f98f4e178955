/*
 * Declares what any item handed to the sync code must expose; Utils.valid and SizeUtils.sizeof
 * read its snapshot, stream, name and properties.
 */
package com.welrerio.syncclient.task;

import java.io.InputStream;
import java.util.Map;

public interface SyncableItem {

	int CATEGORY_TEXT = 0;

	int CATEGORY_FILE = 1;

	/**
	 * 
	 * @return snapshot
	 */
	public String snapshot();

	public InputStream stream();

	public String name();

	public long order();

	/**
	 * 
	 * @return CATEGORY_TEXT, CATEGORY_FILE
	 */
	public int category();

	public String description();

	public boolean overwrite();

	public Map<String, String> properties();
}
