package com.welrerio.common.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

/**
 * The signed-in account of type com.welrerio, as AccountManager holds it: its name is the login
 * id, its user data "welrerio_uid" and "welrerio_session" the user id and the session ticket.
 */
public class AccountAdapter {
	public static final String ACCOUNT_TYPE = "com.welrerio";
	public static final String KEY_UID = "welrerio_uid";
	public static final String KEY_SESSION = "welrerio_session";

	private static Account getAccount(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
		return accounts.length > 0 ? accounts[0] : null;
	}

	/**
	 * Null when no account is signed in.
	 */
	public static String getLoginID(Context context) {
		Account account = getAccount(context);
		return account == null ? null : account.name;
	}

	public static String getUserData(Context context, String key) {
		Account account = getAccount(context);
		return account == null ? null : AccountManager.get(context).getUserData(account, key);
	}

	public static String getSessionId(Context context) {
		return getUserData(context, KEY_SESSION);
	}

	public static String getUserID(Context context) {
		return getUserData(context, KEY_UID);
	}

	/**
	 * Asks the account authenticator to sign a com.welrerio account in, with its own screens
	 * started from the activity.
	 */
	public static void requestAccountSignin(Activity activity, Bundle options,
			AccountManagerCallback<Bundle> callback, Handler handler) {
		AccountManager.get(activity).addAccount(ACCOUNT_TYPE, null, null, options, activity, callback, handler);
	}
}
