/*
 * Stand-in for the sign-in service of the account module (com.welrerio.account.login), which
 * this project does not contain: it reports the "com.welrerio" account that AccountManager holds
 * (its user data "welrerio_session" is the session ticket) and signs in nobody itself.
 */
package com.welrerio.account.login.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class AccountService {
    private static final String ACCOUNT_TYPE = "com.welrerio";
    private static final String KEY_SESSION = "welrerio_session";

    public interface IOnAccountLogin {
        void onAccountLogin(boolean success, AccountSessionData data);
    }

    public static class AccountSessionData {
        private final String mSessionId;

        AccountSessionData(String sessionId) {
            mSessionId = sessionId;
        }

        public String getSessionId() {
            return mSessionId;
        }
    }

    private final Context mContext;

    public AccountService(Context context) {
        mContext = context;
    }

    private Account getAccount() {
        Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    public boolean isAccountLogin() {
        return getAccount() != null;
    }

    public String getSessionId() {
        Account account = getAccount();
        return account == null ? null : AccountManager.get(mContext).getUserData(account, KEY_SESSION);
    }

    /** Reports the held account's session, or a failure when none is held. */
    public void login(IOnAccountLogin listener) {
        boolean success = isAccountLogin();
        listener.onAccountLogin(success, success ? new AccountSessionData(getSessionId()) : null);
    }

    /** Registers nobody: answers as {@link #login} does. */
    public void oneKeyRegister(Context context, IOnAccountLogin listener) {
        login(listener);
    }
}
