/*
 * Progress callbacks for an import, plus the mutable progress record passed to them. The importer
 * hands the same ImportingInfo instance to every call and updates its fields between calls.
 */
package com.welrerio.contacts.manage.imports;

import android.accounts.Account;

import com.welrerio.sync.client.vdata.card.ContactStruct;

public interface IContactImportListener {
    /**
     * WelrerioContactsImporter passes ERR_NULL_ACCOUNT to onError when it was given no source
     * accounts.
     */
    public static final int ERR_OK = 0;
    public static final int ERR_NULL_ACCOUNT = 1;

    void onStart(ImportingInfo importingInfo);

    void onImporting(ImportingInfo importingInfo);

    void onError(int err);

    void onFinished(ImportingInfo importingInfo);

    static class ImportingInfo {
        public ContactStruct mCurrentContact;
        public int mAddedCount;
        public int mContactsCount = 0;
        public int mAccountCount = 0;
        public int mCurrentContactIndex = 0;
        public int mCurAccountContactIndex = 0;
        public int mAccountContactsCount = 0;
        /**
         * Incremented before each account is processed, so it reads 1 while the first account is
         * imported.
         */
        public int mCurSrcAccountIndex = 0;
        public Account mCurSrcAccount = null;
        public Account mDstAccount = null;
        public boolean mIsAdded = false;
    }
}
