/*
 * Groups contact ids by a shared field value so contacts holding the same value can be handled
 * together. groupedByField builds one ContactIdGroup per distinct value through analyzeByField,
 * then drops groups holding a single contact. combineByContactId separately folds together groups
 * that share a contact id.
 */
package com.welrerio.contacts.manage.imports.contactaccount;

import com.welrerio.contacts.manage.merge.ContactIdGroup;
import com.welrerio.contacts.manage.merge.KeyValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactImport {
	
	/**
	 * Keys are the string form of each value, so values with equal text share a group; group order
	 * follows HashMap iteration, not input order. Example: (1,"a"), (2,"b"), (3,"a") give groups
	 * {1,3} and {2}.
	 */
	static List<ContactIdGroup> analyzeByField(ArrayList<KeyValues> keyValues) {
		
		if (keyValues == null || keyValues.isEmpty()) {
			return Collections.emptyList();
		}
		
		Map<String, ContactIdGroup> map = new HashMap<String, ContactIdGroup>();
		for (KeyValues kv: keyValues ) {
			long contactId = kv.id();
			String fieldValue = String.valueOf(kv.value());
			if (map.containsKey(fieldValue)) {
				map.get(fieldValue).add(contactId);
			} else {
				ContactIdGroup ids = new ContactIdGroup();
				ids.add(contactId);
				map.put(fieldValue, ids);
			}
		}

		List<ContactIdGroup> groups = new ArrayList<ContactIdGroup>();
		Iterator<Map.Entry<String, ContactIdGroup>> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, ContactIdGroup> entry = iter.next();
			groups.add(entry.getValue());
		}
		return groups;
		
	}
	
	public static List<ContactIdGroup> combineByContactId(List<ContactIdGroup> list) {
		
		// The list must not be null.
		if (list.isEmpty()) {
			return Collections.emptyList();
		}
		
		List<ContactIdGroup> retList = new ArrayList<ContactIdGroup>();
		for (int i = 0; i < list.size(); i++) {
			ContactIdGroup c1 = list.get(i);
			boolean found = false;
			for (int j = i + 1; j < list.size(); j++) {
				ContactIdGroup c2 = list.get(j);
				// A group sharing an id with any later group has moveTo called with that group and
				// is left out of the result, so of a chain only the last group is returned.
				// Example: A shares with B and B with C: A and B are skipped, C is returned.
				if (c1.hasSameContactId(c2)) {
					found = true;
					c1.moveTo(c2);
				}
			}
			if (!found) {
				retList.add(c1);
			}
		}
		return retList;
	}
	
	/**
	 * @param keyValues list of KeyValues;
	 */
	public static List<ContactIdGroup> groupedByField(ArrayList<KeyValues> keyValues) {
		List<ContactIdGroup> groups = analyzeByField(keyValues);
		if (groups.size() > 0) {
			// What remains are groups whose value is held by at least two contacts.
			groups = removeGroupsWithSignalContact(groups);
		}
		return groups;
	}
	
	public static List<ContactIdGroup> removeGroupsWithSignalContact(List<ContactIdGroup> list) {
		// Returns the same list when empty, a new list otherwise.
		if (list.size() == 0) {
			return list;
		}
		List<ContactIdGroup> retList = new ArrayList<ContactIdGroup>();
		for (ContactIdGroup cs: list) {
			if (cs.size() > 1 ) {
				retList.add(cs);
			}
		}
		return retList;
	}
	
}
