/*
 * Operations on contacts identified by long ids for one target account: add, batch add, delete and
 * update from ContactStruct data, load, and list the current ids.
 */
package com.welrerio.contacts.model;

import com.welrerio.sync.client.vdata.card.ContactStruct;

public interface IOperator {
	public long add(ContactStruct file);
	
	public long[] batchAdd(ContactStruct[] files);
	
	public boolean batchDelete(long[] item, int begin, int length);
	
	public boolean delete(long item);
	
	public Object load(long item);
	
	public boolean update(long item, ContactStruct newFile);
	
	public boolean batchUpdate(long[] items, int begin, int len, ContactStruct[] newFiles);

	public long[] getCurrentItems(String account_name, String account_type);

	void setTargetAccount(String name, String type);
}
