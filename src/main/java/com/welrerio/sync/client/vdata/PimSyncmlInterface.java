package com.welrerio.sync.client.vdata;

import com.welrerio.sync.client.vdata.card.ContactStruct;

/**
 * Turns a PIM item into the data of a SyncML item and back.
 */
public interface PimSyncmlInterface {

    String encode(ContactStruct item);

    /**
     * Null when the data holds no item.
     */
    ContactStruct decode(String data);
}
