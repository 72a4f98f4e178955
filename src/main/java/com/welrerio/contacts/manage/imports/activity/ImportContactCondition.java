/*
 * Holds the shared import settings: the source accounts, an optional list of contact IDs to
 * import, and a bit set of required fields. The singleton from getInstance is configured through
 * setters and read back by the import dialog. Each isFilterContact overload applies the field
 * bits, one to a full contact and one to a ContactLookup row, and answers true for contacts to
 * leave out.
 */
package com.welrerio.contacts.manage.imports.activity;

import android.accounts.Account;
import android.text.TextUtils;

import com.welrerio.sync.client.vdata.card.ContactStruct;

import java.util.ArrayList;
import java.util.List;

/**
 * A class hold the original account to get contacts need imported,filter field
 * condition and filter name/xx condition.
 * 
 */
public class ImportContactCondition {

	/**
	 * Bit flags combined in mFilterField. CONTACT_INFORMATION requires a phone or an email, NUMBER
	 * requires a phone and EMAIL requires an email.
	 */
	public static final int FILTER_FIELD_CONTACT_INFORMATION = 0x01;
	public static final int FILTER_FIELD_NUMBER = 0x02;
	public static final int FILTER_FIELD_EMAIL = 0x04;
	
	private ArrayList<Account> mSrcAccounts = new ArrayList<Account>();
	private int mFilterField;
	private List<Long> mImportList;//select contacts list with keyword selected import
	
	private static ImportContactCondition mSelf;
	
	/**
	 * Created on first call; reset clears the one instance for reuse rather than replacing it.
	 */
	public static ImportContactCondition getInstance()
	{
		if(mSelf==null)
			mSelf = new ImportContactCondition();
		
		return mSelf;
	}

	public void addAccount(Account account) {
		mSrcAccounts.add(account);
	}

	public void removeAllAccount() {
		mSrcAccounts.clear();
	}
	
	public void removeImportList()
	{
		mImportList = null;
	}

	public Account[] getAccounts() {
		// Returns null, not an empty array, when no account has been added.
		Account[] ret = null;
		if(mSrcAccounts.size()>0)
		{
			ret = new Account[mSrcAccounts.size()];
			int i = 0;
			for(Account ci:mSrcAccounts)
			{
				ret[i] = ci;
				++i;
			}
		}
		
		return ret;
	}
	
	public List<Long> getImportList()
	{
		return mImportList;
	}

	public void setFilterField(int condition) {
		mFilterField |= condition;
	}

	public void clearFilterField(int condition) {
		// XOR toggles the bits, so clearing a flag that is not set turns it on; with 0x02 set,
		// clearFilterField(0x04) gives 0x06.
		mFilterField ^= condition;
	}

	public void clearFilters() {
		mFilterField = 0;
	}

	public void reset() {
		clearFilters();
		removeAllAccount();
		removeImportList();
	}
	
	public void setImportList(List<Long> importList)
	{
		mImportList = importList;
	}

	public boolean isFilterField(int condition) {
		return (mFilterField & condition) != 0;
	}
	
	public boolean isFilterContact(ContactStruct contact)
	{
		// A contact with an empty name is always left out; otherwise it is kept only when it has
		// every required field. Example: with NUMBER and EMAIL set, a named contact with phones
		// but no emails is left out.
		boolean b_not_name_phone_email = true;
		if(!TextUtils.isEmpty(contact.getName()))
		{
			boolean b_filt_email = isFilterField(FILTER_FIELD_EMAIL);
			boolean b_filt_number = isFilterField(FILTER_FIELD_NUMBER);
			boolean b_filt_information = isFilterField(FILTER_FIELD_CONTACT_INFORMATION);
			if(b_filt_information)
			{
				if((!contact.getPhoneList().isEmpty() || !contact.getEmailList().isEmpty())
						&& (!b_filt_number || !contact.getPhoneList().isEmpty())
						&& (!b_filt_email || !contact.getEmailList().isEmpty()))
					b_not_name_phone_email = false;
			}
			else
			{
				if((!b_filt_number || !contact.getPhoneList().isEmpty())
						&& (!b_filt_email || !contact.getEmailList().isEmpty()))
					b_not_name_phone_email = false;
			}
		}
		
		return b_not_name_phone_email;
	}
	
	public boolean isFilterContact(ImportSpecificContactActivity.ContactLookup contact)
	{
		// Same rules for a lookup row, where a null phoneNumber or emailAccount counts as missing.
		boolean b_not_name_phone_email = true;
		if(!TextUtils.isEmpty(contact.displayname))
		{
			boolean b_filt_email = isFilterField(FILTER_FIELD_EMAIL);
			boolean b_filt_number = isFilterField(FILTER_FIELD_NUMBER);
			boolean b_filt_information = isFilterField(FILTER_FIELD_CONTACT_INFORMATION);
			if(b_filt_information)
			{
				if((contact.phoneNumber != null || contact.emailAccount!=null)
						&& (!b_filt_number || contact.phoneNumber != null)
						&& (!b_filt_email || contact.emailAccount!=null))
					b_not_name_phone_email = false;
			}
			else
			{
				if((!b_filt_number || contact.phoneNumber != null)
						&& (!b_filt_email || contact.emailAccount!=null))
					b_not_name_phone_email = false;
			}
		}
		
		return b_not_name_phone_email;
	}
}
