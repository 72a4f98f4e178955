package com.welrerio.sync.changelog;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a datastore added, deleted and modified since its last sync, each list in the
 * order of the items' ids.
 */
public class OrderedObjectSelection {
    final List<SyncLogItem> mAdded = new ArrayList<SyncLogItem>();
    final List<SyncLogItem> mDeleted = new ArrayList<SyncLogItem>();
    final List<SimpleEntry<SyncLogItem, SyncLogItem>> mModified = new ArrayList<SimpleEntry<SyncLogItem, SyncLogItem>>();

    public List<SyncLogItem> getAdded() {
        return mAdded;
    }

    public List<SyncLogItem> getDeleted() {
        return mDeleted;
    }

    /**
     * Entries of SimpleEntry&lt;SyncLogItem, SyncLogItem&gt;: the logged item and the item now.
     */
    @SuppressWarnings("rawtypes")
    public List getModified() {
        return mModified;
    }
}
