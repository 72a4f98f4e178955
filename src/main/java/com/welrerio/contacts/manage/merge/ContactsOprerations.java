/*
 * Reads non-deleted raw contacts and their phone, email and name rows through the ContentResolver,
 * and turns each row into a KeyValues pair of raw contact id and a normalized character key. Most
 * queries limit rows to the com.welrerio account type, while the FromIds variants take an id list
 * built by the caller. Keys are cleaned of spaces, dashes or angle brackets and may be cut to
 * their last characters. Every returned list is sorted by sortList, so equal keys sit next to each
 * other. Separate queries read the SYNC4 column to tell which raw contacts are flagged social.
 */
package com.welrerio.contacts.manage.merge;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.welrerio.common.util.BLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ContactsOprerations {

	/**
	 * Only raw contacts of account type com.welrerio that are not flagged deleted. The same clause is
	 * embedded in the data-table subqueries below.
	 */
	private static final String SELECTION_ALL_WELRERIO = RawContacts.ACCOUNT_TYPE + "='com.welrerio' and "
			+ RawContacts.DELETED + "=0";
	private static final String SELECTION_ALL = RawContacts.DELETED + "=0";

	/**
	 * Maximum key lengths; getSortValue keeps only the last this many characters of a name, phone
	 * number or email.
	 */
	private static final int NAME_SIZE = 40;
	private static final int PHONE_SIZE = 8;
	private static final int EMAIL_SIZE = 32;

	private static final String TAG = "ContactsOprerations";

	/**
	 * Obtained once in the constructor and used by every query below.
	 */
	private ContentResolver mResolver;

	public ContactsOprerations(Context context) {
		mResolver = context.getContentResolver();
	}

	/**
	 * Removes only spaces and keeps case, so "John Smith" and "john smith" yield different keys
	 * ("JohnSmith" and "johnsmith"), unlike Utils.formatDisplayName, which also lowercases.
	 */
	private String formatDisplayName(String displayName) {
		String temp = displayName;
		temp = temp.replace(" ", "");
		return temp;
	}

	/**
	 * Untruncated key, used where the whole formatted phone number must be compared.
	 */
	private char[] getSortValue(String value) {
		return value.toCharArray();
	}

	// Keeps only the last maxlen characters of the value
	private char[] getSortValue(String value, int maxlen) {
		final int len = value.length();
		// For "13812345678" and maxlen 8, len is 11 and substring(3) gives "12345678"; a value
		// shorter than maxlen is kept whole.
		if (len >= maxlen) {
			return value.substring(len - maxlen).toCharArray();
		} else {
			return value.toCharArray();
		}
	}

	// Orders by length first, then character by character
	private void sortList(ArrayList<KeyValues> lists) {
		// Sorts in place. Length decides first, so "zz" precedes "aaa" whatever the characters
		// are. For equal lengths the first differing character decides: "abd" against "abc" gives
		// 'd' - 'c' = 1, so "abc" comes first.
		Collections.sort(lists, new Comparator<KeyValues>() {
			@Override
			public int compare(KeyValues o1, KeyValues o2) {
				// Stays 0 when every character matches, which lets equal keys end up adjacent.
				int result = 0;
				char[] name1 = o1.value();
				char[] name2 = o2.value();
				if (name1.length != name2.length) {
					result = name1.length - name2.length;
				} else {
					for (int i = 0; i < name1.length; i++) {
						if (name1[i] - name2[i] != 0) {
							result = name1[i] - name2[i];
							break;
						}
					}
				}
				return result;
			}
		});
	}

	/**
	 * Nothing is deleted here. This only collects ids of com.welrerio raw contacts whose SYNC4 column
	 * is 0.
	 */
	public HashSet<Long> deleteNotSocialContact() {
		HashSet<Long> deletedId = new HashSet<Long>();
		Cursor cursor = mResolver.query(RawContacts.CONTENT_URI, new String[] { BaseColumns._ID,
				RawContacts.SYNC4 }, SELECTION_ALL_WELRERIO, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					boolean isSocial = cursor.getInt(1) != 0;
					if (!isSocial) {
						deletedId.add(id);
					}
				}
			} finally {
				cursor.close();
			}
		}
		return deletedId;
	}

	/**
	 * Builds new KeyValues with the same ids and values cut to their last PHONE_SIZE characters,
	 * then sorts them; the input list keeps its order. Applied to getPhoneNoFormatList output, it
	 * gives keys shaped like those of getPhoneList.
	 */
	public ArrayList<KeyValues> formatPhoneValue(ArrayList<KeyValues> lists) {
		long beginTime = System.currentTimeMillis();
		ArrayList<KeyValues> arrayList = new ArrayList<KeyValues>();
		for (KeyValues item : lists) {
			char[] value = getSortValue(String.valueOf(item.value()), PHONE_SIZE);
			arrayList.add(new KeyValues(item.id(), value));
		}
		sortList(arrayList);
		long spendTime = System.currentTimeMillis() - beginTime;
		BLog.d(TAG, "Format Phone Value spend time = " + spendTime + "ms");
		return arrayList;
	}

	public List<Long> getAccountContactIds(Account account) {
		// Both account type and account name must match; they are passed as bound arguments.
		String accountFilter = RawContacts.ACCOUNT_TYPE + "=? and "
				+ RawContacts.ACCOUNT_NAME + "=?  and " + RawContacts.DELETED
				+ "=0";
		Cursor cursor = mResolver.query(RawContacts.CONTENT_URI, new String[] { BaseColumns._ID },
				accountFilter, new String[] { account.type, account.name }, null);
		List<Long> ids = new ArrayList<Long>();
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					ids.add(cursor.getLong(0));
				}
			} finally {
				cursor.close();
			}
		}
		return ids;
	}

	public ArrayList<KeyValues> getContactsName() {
		ArrayList<KeyValues> arrayList = new ArrayList<KeyValues>();
		Cursor cursor = mResolver.query(RawContacts.CONTENT_URI, new String[] { BaseColumns._ID,
				RawContacts.DISPLAY_NAME_PRIMARY }, SELECTION_ALL_WELRERIO, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					String displayName = cursor.getString(1);
					// Rows with a null or empty display name are skipped, so those ids do not
					// appear in the result.
					if (!TextUtils.isEmpty(displayName)) {
						arrayList.add(new KeyValues(id, getSortValue(formatDisplayName(displayName),
								NAME_SIZE)));
					}
				}
			} finally {
				sortList(arrayList);
				cursor.close();
			}
		}
		BLog.d(TAG, "Get Welrerio Name List from DB end ");
		return arrayList;
	}

	public ArrayList<KeyValues> getEmailFromIds(String contactsIds) {
		ArrayList<KeyValues> lists = new ArrayList<KeyValues>();
		// contactsIds is spliced into the SQL as is, so it must be a comma-separated list of
		// numeric ids such as "3,7,12".
		String selection = Data.RAW_CONTACT_ID + " in (" + contactsIds + ") ";
		Cursor cursor = mResolver.query(Email.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID,
				Email.DATA1 }, selection, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					String email = cursor.getString(1);
					if (!TextUtils.isEmpty(email) && Utils.isEmail(Utils.formatEmail(email))) {
						lists.add(new KeyValues(id, getSortValue(Utils.formatEmail(email),
								EMAIL_SIZE)));
					}
				}
			} finally {
				sortList(lists);
				cursor.close();
			}
		}
		return lists;
	}

	/**
	 * Ids in the result are raw contact ids; the subquery limits the data rows to non-deleted
	 * com.welrerio raw contacts.
	 */
	public ArrayList<KeyValues> getEmailList() {
		BLog.d(TAG, "Begin to Get Welrerio Phone no format List from DB");
		ArrayList<KeyValues> arrayList = new ArrayList<KeyValues>();
		// Each email row gives its own entry, so a raw contact with two addresses appears twice
		// under the same id.
		Cursor cursor = mResolver.query(Email.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID,
				Email.DATA1 }, Data.RAW_CONTACT_ID + " IN (SELECT " + BaseColumns._ID
				+ " FROM raw_contacts where " + SELECTION_ALL_WELRERIO + " )", null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					String email = cursor.getString(1);
					if (!TextUtils.isEmpty(email) && Utils.isEmail(Utils.formatEmail(email))) {
						arrayList.add(new KeyValues(id, getSortValue(Utils.formatEmail(email),
								EMAIL_SIZE)));
					}
				}
			} finally {
				sortList(arrayList);
				cursor.close();
			}
		}
		BLog.d(TAG, "Get Welrerio Email List from DB end");
		return arrayList;
	}

	public ArrayList<KeyValues> getNameFromIds(String contactsIds) {
		ArrayList<KeyValues> arrayList = new ArrayList<KeyValues>();
		// Only the id list selects rows; no account or deleted filter is added here.
		String selection = RawContacts._ID + " in (" + contactsIds + ")";
		Cursor cursor = mResolver.query(RawContacts.CONTENT_URI, new String[] { BaseColumns._ID,
				RawContacts.DISPLAY_NAME_PRIMARY }, selection, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					String displayName = cursor.getString(1);
					if (!TextUtils.isEmpty(displayName)) {
						arrayList.add(new KeyValues(id, getSortValue(formatDisplayName(displayName),
								NAME_SIZE)));
					}
				}
			} finally {
				sortList(arrayList);
				cursor.close();
			}
		}
		return arrayList;
	}

	public ArrayList<KeyValues> getNameFromIdsAndAccount(String contactsIds, Account account) {
		ArrayList<KeyValues> arrayList = new ArrayList<KeyValues>();
		// Selects the union of the listed ids and every raw contact in the given account, then
		// drops deleted rows from both; ids "5" plus an account holding 8 and 9 give rows 5, 8 and
		// 9.
		String selection = "(" + RawContacts._ID + " in (" + contactsIds + ") or ("
				+ RawContacts.ACCOUNT_TYPE + "=? and "
				+ RawContacts.ACCOUNT_NAME + "=? " + ")) and "
				+ RawContacts.DELETED + "=0";
		Cursor cursor = mResolver.query(RawContacts.CONTENT_URI, new String[] { BaseColumns._ID,
				RawContacts.DISPLAY_NAME_PRIMARY }, selection,
				new String[] { account.type, account.name }, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					String displayName = cursor.getString(1);
					if (!TextUtils.isEmpty(displayName)) {
						arrayList.add(new KeyValues(id, getSortValue(formatDisplayName(displayName),
								NAME_SIZE)));
					}
				}
			} finally {
				sortList(arrayList);
				cursor.close();
			}
		}
		return arrayList;
	}

	public ArrayList<KeyValues> getPhoneFromIds(String contactsIds) {
		ArrayList<KeyValues> lists = new ArrayList<KeyValues>();
		String selection = Data.RAW_CONTACT_ID + " in (" + contactsIds + ")";
		Cursor cursor = mResolver.query(Phone.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID,
				Phone.NUMBER }, selection, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					String value = cursor.getString(1);
					if (!TextUtils.isEmpty(value)) {
						// Numbers keep their full formatted length here, unlike getPhoneList,
						// which keeps only the last PHONE_SIZE characters.
						char[] sortValue = getSortValue(Utils.formatPhoneNumber(value));
						lists.add(new KeyValues(id, sortValue));
					}
				}
			} finally {
				sortList(lists);
				cursor.close();
			}
		}
		return lists;
	}

	public ArrayList<KeyValues> getPhoneList() {
		BLog.d(TAG, "Begin to Get Welrerio Phone from DB");
		ArrayList<KeyValues> arrayList = new ArrayList<KeyValues>();
		Cursor cursor = mResolver.query(Phone.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID,
				Phone.NUMBER }, Data.RAW_CONTACT_ID + " IN (SELECT " + BaseColumns._ID
				+ " FROM raw_contacts where " + SELECTION_ALL_WELRERIO + " )", null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					String phone = cursor.getString(1);
					if (!TextUtils.isEmpty(phone)) {
						// Dashes and spaces are stripped first and then the last 8 characters are
						// kept, so "138-1234-5678" becomes "12345678".
						char[] str = getSortValue(Utils.formatPhoneNumber(phone), PHONE_SIZE);
						arrayList.add(new KeyValues(id, str));
					}
				}
			} finally {
				sortList(arrayList);
				cursor.close();
			}
		}
		BLog.d(TAG, "Get Welrerio Phone List from DB end");
		return arrayList;
	}

	public ArrayList<KeyValues> getPhoneNoFormatList() {
		BLog.d(TAG, "Begin to Get Welrerio Phone no format List from DB");
		ArrayList<KeyValues> arrayList = new ArrayList<KeyValues>();
		Cursor cursor = mResolver.query(Phone.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID,
				Phone.NUMBER }, Data.RAW_CONTACT_ID + " IN (SELECT " + BaseColumns._ID
				+ " FROM raw_contacts where " + SELECTION_ALL_WELRERIO + " )", null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					String phone = cursor.getString(1);
					if (!TextUtils.isEmpty(phone)) {
						// Same query as getPhoneList, but keys keep the whole formatted number;
						// formatPhoneValue can cut them later.
						char[] str = getSortValue(Utils.formatPhoneNumber(phone));
						arrayList.add(new KeyValues(id, str));
					}
				}
			} finally {
				sortList(arrayList);
				cursor.close();
			}
		}
		BLog.d(TAG, "Get Welrerio Email List from DB end");
		return arrayList;
	}

	/**
	 * Maps every com.welrerio raw contact id to whether its SYNC4 column is nonzero.
	 */
	public HashMap<Long, Boolean> getSocialContacts() {
		HashMap<Long, Boolean> socialContactsIds = new HashMap<Long, Boolean>();
		Cursor cursor = mResolver.query(RawContacts.CONTENT_URI, new String[] { BaseColumns._ID,
				RawContacts.SYNC4 }, SELECTION_ALL_WELRERIO, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					boolean isSocial = cursor.getInt(1) != 0;
					// Ids missing from the map are either deleted or outside the com.welrerio
					// account type.
					socialContactsIds.put(id, isSocial);
				}
			} finally {
				cursor.close();
			}
		}
		return socialContactsIds;
	}
}
