package com.welrerio.sync.changelog;

/**
 * One item of a datastore in the change log, by its key (a contact's raw contact id).
 */
public class SyncLogItem {
    private final String mKey;

    public SyncLogItem(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }
}
