/*
 * Contract for finding duplicate contacts, merging given duplicate groups and removing non-social
 * contacts.
 */
package com.welrerio.contacts.manage.merge;

import java.util.List;

public interface MergeHandler {

	public List<String> analyzeMergeList();

	public boolean merge(List<DuplicatedContacts> list);

	public void deleteNotSocialContacts();

}
