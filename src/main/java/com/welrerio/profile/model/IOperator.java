/*
 * Declares contact store operations by id: single and batch add, delete, update and load, batch
 * updates and deletes over an index range, plus choosing a target account and listing its item
 * ids.
 */
package com.welrerio.profile.model;

public interface IOperator {

    public long add(ContactProfileStruct contact);

    public long[] batchAdd(ContactProfileStruct[] contacts);
    public boolean delete(long cAddressBookContactId);

    public boolean update(long cAddressBookContactId, ContactProfileStruct contactProfile);

    public Object load(long cAddressBookContactId);

    public boolean batchUpdate(long[] contactIds, int fromIndex,
            int batchCount, ContactProfileStruct[] newContact);

    public boolean batchDelete(long[] contactIds, int fromIndex, int batchCount);

    public void setTargetAccount(String accountType, String accountName);

    public long[] getCurrentItems(String accountType, String accountName);
}
