/*
 * As shown, each method returns an empty list, zero or null, and setFilter and loadData do
 * nothing.
 */
package com.welrerio.contacts.manage.imports.contactaccount;

import android.graphics.drawable.Drawable;

import java.util.Collections;
import java.util.List;

public class ContactAccount {
	
	public void setFilter(IFilter filter) {
		
	}
	
	public List<Long> getContactIdCanImport() {
		// Collections.emptyList is immutable, so callers can't add to the result.
		return Collections.emptyList();
	}
	
	public int totalContacts() {
		return 0;
	}
	
	public int countOfContactWithFilter(IFilter filter) {
		return 0;
	}
	
	public String getAccountLabel() {
		return null;
	}
	
	public Drawable getAccountIcon() {
		return null;
	}
	
	public void loadData() {
		
	}
}
