package com.welrerio.contacts.manage.imports;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The accounts that hold contacts on the device, and the com.welrerio account that contacts are
 * imported into.
 */
public class AccountMgr {
	public static final String WELRERIO_ACCOUNT_TYPE = "com.welrerio";
	/** Stands for the raw contacts that belong to no account. */
	public static final Account PHONE_LOCAL = new Account("Phone Local", "phone.local");

	private final Context mContext;

	public AccountMgr(Context context) {
		mContext = context;
	}

	/**
	 * The device's accounts.
	 */
	public Account[] getAccounts() {
		return AccountManager.get(mContext).getAccounts();
	}

	/**
	 * The device's accounts and, last, the phone's own contacts that belong to no account.
	 */
	public Account[] getAllAccounts() {
		Account[] accounts = getAccounts();
		Account[] all = new Account[accounts.length + 1];
		System.arraycopy(accounts, 0, all, 0, accounts.length);
		all[accounts.length] = PHONE_LOCAL;
		return all;
	}

	/**
	 * Null when no com.welrerio account is signed in.
	 */
	public Account getWelrerioAccount() {
		Account[] accounts = AccountManager.get(mContext).getAccountsByType(WELRERIO_ACCOUNT_TYPE);
		return accounts.length > 0 ? accounts[0] : null;
	}

	public boolean isWelrerioAccount(Account account) {
		return account != null && WELRERIO_ACCOUNT_TYPE.equals(account.type);
	}
}
