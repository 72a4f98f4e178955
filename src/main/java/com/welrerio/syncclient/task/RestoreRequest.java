/*
 * Collects valid snapshots for a restore of one category and lets callers iterate over them.
 */
package com.welrerio.syncclient.task;

import com.welrerio.syncclient.protocol.SyncRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RestoreRequest implements SyncRequest,Iterable<Snapshot> {
    public static final int MAX_TEXT_SIZE = 10;
    private List<Snapshot> snapshots = new ArrayList<Snapshot>();
    private int category;
    public RestoreRequest(int category) {
        this.category = category;
    }
    /**
     * Null items, and items whose valid() is false, are dropped silently, so getSize counts only
     * accepted snapshots.
     */
    public void addItem(Snapshot item) {
        if (item != null && item.valid()) {
            snapshots.add(item);
        }
    }

    @Override
    public int getSize() {
        return snapshots.size();
    }

    public int getCategory() {
        return category;
    }
    public void setCategory(int category) {
        this.category = category;
    }
    /**
     * Iterates the live list, so adding items during iteration can throw
     * ConcurrentModificationException.
     */
    @Override
    public Iterator<Snapshot> iterator() {
        return snapshots.iterator();
    }
}
