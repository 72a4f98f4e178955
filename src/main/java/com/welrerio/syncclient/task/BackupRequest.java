/*
 * Collects the syncable items of one category for a backup upload and gives a rough size for the
 * resulting request.
 */
package com.welrerio.syncclient.task;

import com.welrerio.syncclient.protocol.SyncRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * is used to store text data request
 */
public class BackupRequest implements Iterable<SyncableItem>,SyncRequest {

	ArrayList<SyncableItem> itemList = new ArrayList<SyncableItem>();

	private int category;
	
	public BackupRequest(int category) {
		super();
		this.category = category;
	}

	@Override
	public Iterator<SyncableItem> iterator() {
		return itemList.iterator();
	}

	public void addItem(SyncableItem item) {
		// Null items are dropped silently, so iteration and toArray never see a null.
		if (item != null) {
			this.itemList.add(item);
		}
	}

	// estimated size: stream bytes plus snapshot length and 512 bytes per item
	@Override
	public int getSize() {
		int size = 0;
		for (SyncableItem item : itemList) {
			try {
				// available() counts only bytes readable without blocking, which can be less than
				// the whole stream, and an IOException counts that stream as 0. For example, a
				// 1000-byte stream with a 40-character snapshot adds 1000 + 40 + 512 = 1552.
				size = size + item.stream().available();
			} catch (IOException e) {
				e.printStackTrace();
			}
			size = size + item.snapshot().length() + 512;
		}
		return size;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public SyncableItem[] toArray() {
		return itemList.toArray(new SyncableItem[0]);
	}

}
