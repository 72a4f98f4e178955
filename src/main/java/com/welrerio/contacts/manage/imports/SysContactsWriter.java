/*
 * Writes imported contacts into the system contacts provider under a target account, and records
 * in shared preferences each distinct source account name and type that contacts came from. The
 * constructor loads that record as a JSON array. updateImportInfo looks for a matching entry, and
 * addAccount appends and saves a new one. addContact does this bookkeeping before it rewrites the
 * contact's account and inserts it.
 */
package com.welrerio.contacts.manage.imports;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welrerio.common.util.BLog;
import com.welrerio.json.JSONArray;
import com.welrerio.json.JSONException;
import com.welrerio.json.JSONObject;
import com.welrerio.sync.client.vdata.card.ContactOperator;
import com.welrerio.sync.client.vdata.card.ContactStruct;

public class SysContactsWriter implements IContactWriter {
	private Context mContext;
	private JSONArray mImportAccountArray;

	public SysContactsWriter(Context context) {
		mContext = context;
		SharedPreferences mSharedPreferences = mContext
				.getSharedPreferences(
						"last_contact_manage",
						Context.MODE_PRIVATE);
		String mStringJson = mSharedPreferences.getString(
				"last_contact_import_json", "");
		try {
			// If parsing throws, the field stays null, and updateImportInfo replaces it with an
			// empty array before use.
			mImportAccountArray = new JSONArray(mStringJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void addAccount(String account_name, String account_type) {
		try {
			JSONObject mAccountJson = new JSONObject();
			mAccountJson.put("account_name", account_name);
			mAccountJson.put("account_type", account_type);

			// Both the in-memory array and the stored preference get the entry, so this instance
			// and later ones see it.
			mImportAccountArray.put(mAccountJson);
			SharedPreferences mSharePreferences = mContext
					.getSharedPreferences(
							"last_contact_manage",
							Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mSharePreferences.edit();
			editor.putString("last_contact_import_json",
					mImportAccountArray.toString());
			editor.commit();
			BLog.d("SysContactsWriter",
					("update LAST_CONTACT_IMPORT_JSON = "
							+ mImportAccountArray.toString()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void updateImportInfo(String account_name, String account_type) {
		// Contacts with an empty source account name or type are not recorded.
		if (TextUtils.isEmpty(account_name) || TextUtils.isEmpty(account_type)) {
			return;
		}
		if (null == mImportAccountArray)
			mImportAccountArray = new JSONArray();
		BLog.d("SysContactsWriter",
				"now LAST_CONTACT_IMPORT_JSON = "
						+ mImportAccountArray.toString());
		try {
			// Linear scan for an entry with the same name and type; a match means the account is
			// already recorded, so nothing is written.
			for (int i = 0; i < mImportAccountArray.length(); i++) {
				JSONObject mAccountJson = mImportAccountArray.getJSONObject(i);
				String mAccountName = mAccountJson
						.optString("account_name");
				String mAccountType = mAccountJson
						.optString("account_type");
				if (account_name.equals(mAccountName)
						&& account_type.equals(mAccountType)) {
					BLog.d("SysContactsWriter", "Account " + account_name
							+ " in import account");
					return;
				}
			}
		} catch (JSONException e) {
			// After a read error the scan is abandoned and the account is appended without further
			// checks.
			e.printStackTrace();
		}
		addAccount(account_name, account_type);
		BLog.d("SysContactsWriter", "Account " + account_name
				+ " not in import account");
	}

	/**
	 * Returns -1 for a null contact or account. The source account is recorded before setAccount
	 * overwrites it, and the ID from ContactOperator is returned.
	 */
	public long addContact(final ContactStruct contact, Account lo_account) {
		if (null == contact)
			return -1;
		if (null == lo_account)
			return -1;
		ContentResolver resolver = mContext.getContentResolver();
		updateImportInfo(contact.getAccountName(), contact.getAccountType());
		// Both the name and the type are replaced with those of the target account.
		contact.setAccount(lo_account.name, lo_account.type);
		long id = ContactOperator.addWithNotSyncCaller(contact,
				resolver);
		BLog.d("SysContactsWriter", "add contact,id:" + id);
		return id;
	}

}
