/*
 * Copies contacts into the account AccountMgr reports, on a worker thread started by
 * importContacts. It takes them either from a list of source accounts or from a chosen list of
 * contact ids. Each worker first counts the contacts and calls onStart. doMergeImport then loads
 * the incoming ids together with the destination account's ids and groups them by email, phone and
 * name. It merges each group of differing duplicates into one contact and adds the remaining
 * contacts one by one, reporting each unit through onImporting. The volatile mState is written by
 * other threads and polled by the worker between contacts; mWorkThread doubles as the monitor that
 * a paused worker waits on.
 */
package com.welrerio.contacts.manage.imports;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import com.welrerio.common.util.BLog;
import com.welrerio.contacts.manage.imports.contactaccount.ContactImport;
import com.welrerio.contacts.manage.merge.Contact;
import com.welrerio.contacts.manage.merge.ContactIdGroup;
import com.welrerio.contacts.manage.merge.ContactsOprerations;
import com.welrerio.contacts.manage.merge.DuplicatedContacts;
import com.welrerio.sync.client.vdata.card.ContactOperator;
import com.welrerio.sync.client.vdata.card.ContactStruct;

import java.util.ArrayList;
import java.util.List;

public class WelrerioContactsImporter {
    /**
     * Set by importContacts before the worker starts, then read only on the worker thread.
     */
    private IContactReader mFrom;
    private IContactWriter mTo;
    private Account[] mSrcAccounts;
    /**
     * Volatile so a STATE_STOP written by interrupt() on another thread is seen by the worker's
     * loop checks without locking.
     */
    private volatile int mState = STATE_NONE;
    /**
     * Used both as the worker and as the monitor for pause and resume, so it must be assigned
     * before testWaitImporting or resumeImporting runs; each importContacts call replaces it.
     */
    private Thread mWorkThread;
    /**
     * Null-object defaults, so the worker never null-checks the filter or listener; the
     * constructor replaces them only with non-null arguments.
     */
    private IContactImportFilter mFilter = new NullContactImportFilter();
    private IContactImportListener mListener = new NullContactImportListener();
    /**
     * Recreated by each importContacts call; only the worker mutates it, and the same instance
     * goes to every listener callback.
     */
    private IContactImportListener.ImportingInfo mImportingInfo;
    private Context mContext;
    /**
     * Read only by ImportPartRunnable; it is both the set of ids to merge and the set checked for
     * non-duplicates.
     */
    private List<Long> mSelectImportList;

    public static final int STATE_NONE = 0;
    public static final int STATE_INIT = 1;
    public static final int STATE_IMPORTING = 2;
    public static final int STATE_STOP = 3;
    public static final int STATE_PAUSE = 4;
    public static final int STATE_FINISHED = 5;
    /**
     * Set only when the account-based import is started with a null account array.
     */
    public static final int STATE_ERROR = 0x10;

    public WelrerioContactsImporter(Context context, IContactImportFilter filter, IContactImportListener listener) {
        mContext = context;
        if (filter != null) {
            mFilter = filter;
        }

        if (listener != null) {
            mListener = listener;
        }
    }

    /**
     * Only a running import can be paused; the worker then blocks at its next testWaitImporting
     * call.
     */
    private synchronized void pause() {
        if (mState == STATE_IMPORTING) {
            mState = STATE_PAUSE;
        }
    }

    private void restart() {
        if (mState == STATE_PAUSE) {
            resumeImporting();
        }
    }

    /**
     * notify requires holding the mWorkThread monitor. The state changes inside the same block, so
     * the woken worker, which must reacquire the monitor before returning from wait, already sees
     * STATE_IMPORTING.
     */
    private void resumeImporting() {
        synchronized (mWorkThread) {
            mWorkThread.notify();
            mState = STATE_IMPORTING;
        }
    }

    /**
     * When paused, the blocked worker is also woken through resumeImporting. Otherwise only the
     * state changes, and the worker's loops notice it at their next check.
     */
    private void stop() {
        if (mState == STATE_PAUSE) {
            mState = STATE_STOP;
            resumeImporting();
        } else {
            mState = STATE_STOP;
        }
    }

    /**
     * Worker for the account-based import: it counts ids over all source accounts, then runs
     * doMergeImport once per account.
     */
    private class ImportingRunnable implements Runnable {
        private ContactsReader mReader;
        private ContactsWriter mWriter;

        /**
         * The ids of the current source account are merged against everything already in
         * dstAccount, and the counters in mImportingInfo are adjusted for this account.
         */
        private void doMergeImport(List<Long> allContactIds, Account dstAccount, Context context) {
            ContactsOprerations aco = new ContactsOprerations(context);

            //dstAccount
            List<Long> dstAccountContactIds = aco.getAccountContactIds(dstAccount);

            // Builds a comma-separated id list for the ContactsOprerations queries; the isEmpty
            // check keeps a comma off the front, so ids 4 and 7 give "4,7".
            String toMergeContactIds = "";
            for(long toMergeContactId : allContactIds) {
                if(TextUtils.isEmpty(toMergeContactIds)) {
                    toMergeContactIds += toMergeContactId;
                } else {
                    toMergeContactIds += "," + toMergeContactId;
                }
            }

            // Destination ids are appended, for example giving "4,7,9", so contacts already in the
            // destination take part in the grouping and matches against them are found.
            for(long dstAccountContactId : dstAccountContactIds) {
                toMergeContactIds += "," + dstAccountContactId;
            }

            //filter of the same contact

            List<ContactIdGroup> toMergeContactIdGroups = new ArrayList<ContactIdGroup>();

            // Groups from the email, phone and name lookups are collected together and passed to
            // ContactImport.combineByContactId, whose result is used as the duplicate groups.
            toMergeContactIdGroups.addAll(ContactImport.groupedByField(aco.getEmailFromIds(toMergeContactIds)));

            toMergeContactIdGroups.addAll(ContactImport.groupedByField(aco.getPhoneFromIds(toMergeContactIds)));

            toMergeContactIdGroups.addAll(ContactImport.groupedByField(aco.getNameFromIds(toMergeContactIds)));

            List<ContactIdGroup> combinedGroups = ContactImport.combineByContactId(toMergeContactIdGroups);

            BLog.d("Groups of duplicate import contact  = " + combinedGroups.toString());
            List<DuplicatedContacts> duplicatedContactsArray = new ArrayList<DuplicatedContacts>();
            // Each combined group is loaded, and getNotAllSameContact picks the ids to merge. Only
            // a pick of more than one id is reloaded and queued for merging. A group whose pick
            // has one or no id causes no write, and its ids are also left out of the singles
            // below, because they still appear in combinedGroups.
            for(ContactIdGroup idGroup: combinedGroups) {

                DuplicatedContacts duplicatedContacts = new DuplicatedContacts();
                for(long contactId : idGroup) {
                    ContactStruct contactStruct = ContactOperator.load(contactId, context.getContentResolver());
                    duplicatedContacts.addContact(new Contact(contactStruct, contactId));
                }

                ContactIdGroup group = duplicatedContacts.getNotAllSameContact();
                BLog.d("Not all same Groups of duplicate import contact = " + group.toString());
                if(group.size() > 1) {
                    DuplicatedContacts duplicatedContacts2 = new DuplicatedContacts();
                    for(long contactId : group) {
                        ContactStruct contactStruct = ContactOperator.load(contactId, context.getContentResolver());
                        duplicatedContacts2.addContact(new Contact(contactStruct, contactId));
                    }
                    duplicatedContactsArray.add(duplicatedContacts2);
                }
            }

            // Singles are this account's ids that appear in no combined group; destination ids are
            // never added here.
            List<Long> noDuplicatedContactIds = new ArrayList<Long>();
            for(long contactId : allContactIds) {
                boolean isExisted = false;
                for(ContactIdGroup idGroup: combinedGroups) {
                    if(idGroup.contains(contactId)) {
                        isExisted = true;
                    }
                }

                if(!isExisted) {
                    noDuplicatedContactIds.add(contactId);
                }
            }

            // Each merged group counts as one unit, e.g. 2 groups and 3 singles give 5. The total
            // that run() summed over all accounts is corrected by this account's difference.
            mImportingInfo.mAccountContactsCount = duplicatedContactsArray.size() + noDuplicatedContactIds.size();
            mImportingInfo.mContactsCount += mImportingInfo.mAccountContactsCount - allContactIds.size();

            for (DuplicatedContacts duplicatedContacts : duplicatedContactsArray) {
                BLog.d("Import:Duplicate contact from " + duplicatedContacts.getDuplicateAccountStr());
                // The merge prefers the "com.welrerio" account type. A raw contact id of 0 means the
                // merged contact is new and gets inserted. Otherwise the existing raw contact is
                // updated in place.
                Contact targetContact = duplicatedContacts.mergeContactByAccountType("com.welrerio");
                mImportingInfo.mIsAdded = false;
                if (mState != STATE_STOP) {
                    if (targetContact != null) {
                        // A filter result of true skips the write, but the unit still counts
                        // toward the indexes below.
                        if (!mFilter.filterContact(targetContact.getContactStruct())) {
                            if (targetContact.getRawContactId() == 0) {
                                mWriter.addWelrerioContact(targetContact.getContactStruct());
                                BLog.d("Import:Add duplicate contact " + targetContact.getDisplayName());
                            } else {
                                ContactOperator.updateWithNotSyncCaller(targetContact.getRawContactId(), targetContact.getContactStruct(), context.getContentResolver());
                                BLog.d("Import:Update contact " + targetContact.getDisplayName() + ", raw_contact_id is " + targetContact.getRawContactId());
                            }
                            mImportingInfo.mIsAdded = true;
                            mImportingInfo.mAddedCount++;
                            BLog.d("Import:" + targetContact.getDisplayName() + ",add count is " + mImportingInfo.mAddedCount);
                        }
                    }
                }
                // The indexes advance for every merged group, written or not, so after the loop
                // they have moved by the size of duplicatedContactsArray.
                mImportingInfo.mCurrentContactIndex++;
                mImportingInfo.mCurAccountContactIndex++;
                mImportingInfo.mCurrentContact = targetContact == null ? null : targetContact.getContactStruct();
                if (mState != STATE_STOP) {
                    mListener.onImporting(mImportingInfo);
                }
            }

            // Singles are written one at a time, and a stop request ends the loop before the next
            // id is loaded.
            for (long contactId : noDuplicatedContactIds) {
                if (mState == STATE_STOP) {
                    break;
                }

                // Blocks here while the import is paused, before each load.
                testWaitImporting();
                ContactStruct contactStruct = ContactOperator.load(contactId, context.getContentResolver());
                // A contact that fails to load is skipped without advancing the indexes, so they
                // can finish below mAccountContactsCount.
                if (contactStruct != null) {
                    // The source ID and the group memberships of the source contact are dropped,
                    // so the copy carries neither into the destination account.
                    contactStruct.setSourceID(null);
                    if (contactStruct.getGroupList() != null) {
                        contactStruct.getGroupList().clear();
                    }

                    mImportingInfo.mIsAdded = false;
                    if (mState != STATE_STOP) {
                        if (!mFilter.filterContact(contactStruct)) {
                            BLog.d("Import:Add contact " + contactStruct.getDisplayName() + " from Account " + contactStruct.getAccountName() + "(" + contactStruct.getAccountType() + ")");
                            mWriter.addWelrerioContact(contactStruct);
                            mImportingInfo.mIsAdded = true;
                            mImportingInfo.mAddedCount++;
                            BLog.d("Import:" + contactStruct.getDisplayName() + ",add count is " + mImportingInfo.mAddedCount);
                        }
                    }
                    mImportingInfo.mCurrentContactIndex++;
                    mImportingInfo.mCurAccountContactIndex++;
                    mImportingInfo.mCurrentContact = contactStruct;
                    if (mState != STATE_STOP) {
                        mListener.onImporting(mImportingInfo);
                    }
                }
            }
        }

        /**
         * Processes the accounts in array order, checking for a stop and waiting while paused
         * before each account, and resetting the per-account index to 0.
         */
        private void startImporting() {
            mWriter = new ContactsWriter(mContext, mTo);

            for (Account acc : mSrcAccounts) {
                if (mState == STATE_STOP) {
                    break;
                }
                testWaitImporting();
                mImportingInfo.mCurSrcAccount = acc;
                ++mImportingInfo.mCurSrcAccountIndex;
                mImportingInfo.mCurAccountContactIndex = 0;

                // The ids are read again here because run() only summed their counts;
                // doMergeImport then corrects that sum for this account.
                long[] ids = mReader.getContactsIDs(acc);
                if (ids != null) {

                    List<Long> contactIds = new ArrayList<Long>();
                    for(long id : ids) {
                        contactIds.add(id);
                    }
                    doMergeImport(contactIds, mImportingInfo.mDstAccount, mContext);
                }
            }
        }

        @Override
        public void run() {
            // A null account array ends the run with STATE_ERROR and onError only; onStart and
            // onFinished are not called.
            if (mSrcAccounts == null) {
                mState = STATE_ERROR;
                mListener.onError(IContactImportListener.ERR_NULL_ACCOUNT);
            } else {
                mReader = new ContactsReader(mFrom);
                // The first pass sums the raw id counts, for example 3 and 5 contacts give 8, so
                // onStart has a total before any merging.
                for (Account acc : mSrcAccounts) {
                    long[] ids = mReader.getContactsIDs(acc);
                    if (ids != null) {
                        mImportingInfo.mContactsCount += ids.length;
                    }
                }

                // With nothing to import, onFinished is called without a preceding onStart.
                if (mImportingInfo.mContactsCount == 0) {
                    mState = STATE_FINISHED;
                    mListener.onFinished(mImportingInfo);
                } else {
                    // A stop requested during counting ends the run with no callback at all.
                    if (mState == STATE_STOP) {
                        return;
                    }

                    mState = STATE_IMPORTING;
                    mListener.onStart(mImportingInfo);
                    testWaitImporting();
                    startImporting();

                    // After a stop the state stays STATE_STOP and onFinished is not called.
                    if (mState != STATE_STOP) {
                        mState = STATE_FINISHED;
                        mListener.onFinished(mImportingInfo);
                    }
                }
            }
        }
    }


    /**
     * Worker for importing a chosen id list: a single merge pass over mSelectImportList, with
     * mAccountCount fixed at 1.
     */
    private class ImportPartRunnable implements Runnable {
        private ContactsReader mReader;
        private ContactsWriter mWriter;

        private void doMergeImport(List<Long> allContactIds, Account dstAccount, Context context) {
            ContactsOprerations aco = new ContactsOprerations(context);

            //dstAccount
            List<Long> dstAccountContactIds = aco.getAccountContactIds(dstAccount);

            String toMergeContactIds = "";
            for(long toMergeContactId : allContactIds) {
                if(TextUtils.isEmpty(toMergeContactIds)) {
                    toMergeContactIds += toMergeContactId;
                } else {
                    toMergeContactIds += "," + toMergeContactId;
                }
            }

            for(long dstAccountContactId : dstAccountContactIds) {
                toMergeContactIds += "," + dstAccountContactId;
            }

            //filter of the same contact

            List<ContactIdGroup> toMergeContactIdGroups = new ArrayList<ContactIdGroup>();

            toMergeContactIdGroups.addAll(ContactImport.groupedByField(aco.getEmailFromIds(toMergeContactIds)));

            toMergeContactIdGroups.addAll(ContactImport.groupedByField(aco.getPhoneFromIds(toMergeContactIds)));

            toMergeContactIdGroups.addAll(ContactImport.groupedByField(aco.getNameFromIds(toMergeContactIds)));

            List<ContactIdGroup> combinedGroups = ContactImport.combineByContactId(toMergeContactIdGroups);

            BLog.d("Groups of duplicate import contact  = " + combinedGroups.toString());
            List<DuplicatedContacts> duplicatedContactsArray = new ArrayList<DuplicatedContacts>();
            for(ContactIdGroup idGroup: combinedGroups) {

                DuplicatedContacts duplicatedContacts = new DuplicatedContacts();
                for(long contactId : idGroup) {
                    ContactStruct contactStruct = ContactOperator.load(contactId, context.getContentResolver());
                    duplicatedContacts.addContact(new Contact(contactStruct, contactId));
                }

                ContactIdGroup group = duplicatedContacts.getNotAllSameContact();
                BLog.d("Not all same Groups of duplicate import contact = " + group.toString());
                if(group.size() > 1) {
                    DuplicatedContacts duplicatedContacts2 = new DuplicatedContacts();
                    for(long contactId : group) {
                        ContactStruct contactStruct = ContactOperator.load(contactId, context.getContentResolver());
                        duplicatedContacts2.addContact(new Contact(contactStruct, contactId));
                    }
                    duplicatedContactsArray.add(duplicatedContacts2);
                }
            }

            List<Long> noDuplicatedContactIds = new ArrayList<Long>();
            // Iterates mSelectImportList, which is the same list startImportPart passes in as
            // allContactIds.
            for(long contactId : mSelectImportList) {
                boolean isExisted = false;
                for(ContactIdGroup idGroup: combinedGroups) {
                    if(idGroup.contains(contactId)) {
                        isExisted = true;
                    }
                }

                if(!isExisted) {
                    noDuplicatedContactIds.add(contactId);
                }
            }

            // The total is replaced rather than adjusted because this path has a single pass: 10
            // selected ids, four of them in one merged group, give 1 + 6 = 7.
            mImportingInfo.mContactsCount = duplicatedContactsArray.size() + noDuplicatedContactIds.size();

            // The filter is not consulted on this path, so every merged target and every loaded
            // single is written unless a stop was requested.
            for (DuplicatedContacts duplicatedContacts : duplicatedContactsArray) {
                BLog.d("Import:Duplicate contact from " + duplicatedContacts.getDuplicateAccountStr());
                Contact targetContact = duplicatedContacts.mergeContactByAccountType("com.welrerio");
                mImportingInfo.mIsAdded = false;
                if (mState != STATE_STOP) {
                    if (targetContact != null) {
                        if (targetContact.getRawContactId() == 0) {
                            mWriter.addWelrerioContact(targetContact.getContactStruct());
                            BLog.d("Import:Add duplicate contact " + targetContact.getDisplayName());
                        } else {
                            ContactOperator.updateWithNotSyncCaller(targetContact.getRawContactId(), targetContact.getContactStruct(), context.getContentResolver());
                            BLog.d("Import:Update contact " + targetContact.getDisplayName() + ", raw_contact_id is " + targetContact.getRawContactId());
                        }
                        mImportingInfo.mIsAdded = true;
                        mImportingInfo.mAddedCount++;
                        BLog.d("Import: " + targetContact.getDisplayName() + " ,add count is " + mImportingInfo.mAddedCount);
                    }
                }
                mImportingInfo.mCurrentContactIndex++;
                mImportingInfo.mCurAccountContactIndex++;
                mImportingInfo.mCurrentContact = targetContact == null ? null : targetContact.getContactStruct();
                if (mState != STATE_STOP) {
                    mListener.onImporting(mImportingInfo);
                }
            }

            for (long contactId : noDuplicatedContactIds) {
                if (mState == STATE_STOP) {
                    break;
                }

                testWaitImporting();
                ContactStruct contactStruct = ContactOperator.load(contactId, context.getContentResolver());
                // A contact that fails to load is skipped, and the indexes do not advance for it.
                if (contactStruct == null) {
                    continue;
                }
                contactStruct.setSourceID(null);
                if (contactStruct.getGroupList() != null) {
                    contactStruct.getGroupList().clear();
                }

                mImportingInfo.mIsAdded = false;
                if (mState != STATE_STOP) {
                    BLog.d("Import:Add contact " + contactStruct.getDisplayName() + " from Account " + contactStruct.getAccountName() + "(" + contactStruct.getAccountType() + ")");
                    mWriter.addWelrerioContact(contactStruct);
                    mImportingInfo.mIsAdded = true;
                    mImportingInfo.mAddedCount++;
                    BLog.d("Import: " + contactStruct.getDisplayName() + ",add count is" + mImportingInfo.mAddedCount);
                }
                mImportingInfo.mCurrentContactIndex++;
                mImportingInfo.mCurAccountContactIndex++;
                mImportingInfo.mCurrentContact = contactStruct;
                if (mState != STATE_STOP) {
                    mListener.onImporting(mImportingInfo);
                }
            }
        }

        /**
         * The writer is created before the stop check, so doMergeImport always has one when it
         * runs.
         */
        private void startImportPart() {
            mWriter = new ContactsWriter(mContext, mTo);
            if(mState == STATE_STOP) {
                return;
            }

            mImportingInfo.mCurAccountContactIndex = 0;

            List<Long> toMergeIds = mSelectImportList;
            String idsText = "";
            for(Long contactId : toMergeIds) {
                if(TextUtils.isEmpty(idsText)) {
                    idsText += contactId;
                } else {
                    idsText += "," + contactId;
                }
            }

            BLog.d("Select to import contact ids = " + toMergeIds);
            doMergeImport(toMergeIds, mImportingInfo.mDstAccount, mContext);
        }

        @Override
        public void run() {
            // The selection size is the provisional total for onStart; doMergeImport later
            // replaces it with the merged unit count.
            mImportingInfo.mContactsCount = mSelectImportList.size();

            mReader = new ContactsReader(mFrom);
            // An empty selection finishes at once without onStart; a stop requested before this
            // point ends the run with no callback.
            if (mImportingInfo.mContactsCount == 0) {
                mState = STATE_FINISHED;
                mListener.onFinished(mImportingInfo);
            } else if (mState != STATE_STOP) {
                mState = STATE_IMPORTING;
                mListener.onStart(mImportingInfo);
                testWaitImporting();
                startImportPart();
                if (mState != STATE_STOP) {
                    mState = STATE_FINISHED;
                    mListener.onFinished(mImportingInfo);
                }
            }
        }
    }


    /**
     * Reads the volatile state; callable from any thread while the worker runs.
     */
    public int getState() {
        return mState;
    }


    /**
     * Import contacts
     * @param selectImportList
     * @param from
     * @param to
     */


    public synchronized void importContacts(List<Long> selectImportList, IContactReader from, IContactWriter to) {
        // Each call replaces the shared fields and the progress record and starts a new thread;
        // the synchronized modifier serializes these setup calls only, not the workers.
        mSelectImportList = selectImportList;
        mFrom = from;
        mTo = to;
        mImportingInfo = new IContactImportListener.ImportingInfo();

        // The id-list import counts as a single source account.
        mImportingInfo.mAccountCount = 1;
        AccountMgr mgr = new AccountMgr(mContext);
        // The destination is looked up once here for the duplicate search; each write looks it up
        // again through ContactsWriter.addWelrerioContact.
        mImportingInfo.mDstAccount = mgr.getWelrerioAccount();
        // STATE_INIT is set before the thread starts, so an interrupt() arriving before run()
        // begins is still seen by run's checks.
        mState = STATE_INIT;
        mWorkThread = new Thread(new ImportPartRunnable());
        mWorkThread.start();
    }

    public synchronized void importContacts(Account[] fromAccts, IContactReader from, IContactWriter to) {
        mSrcAccounts = fromAccts;
        mFrom = from;
        mTo = to;
        mImportingInfo = new IContactImportListener.ImportingInfo();

        // A null array gives a count of 0, and the worker then reports ERR_NULL_ACCOUNT.
        mImportingInfo.mAccountCount = mSrcAccounts == null ? 0 : mSrcAccounts.length;
        AccountMgr mgr = new AccountMgr(mContext);
        mImportingInfo.mDstAccount = mgr.getWelrerioAccount();
        mState = STATE_INIT;
        mWorkThread = new Thread(new ImportingRunnable());
        mWorkThread.start();
    }

    /**
     * Only sets the state: the thread is not interrupted, the worker notices the stop at its next
     * loop check, and no further callbacks follow except those already in progress.
     */
    public void interrupt() {
        mState = STATE_STOP;
    }


    /**
     * Runs on the worker and waits on the mWorkThread monitor only while paused. Because it uses
     * if rather than a loop, a single notify lets it continue, and any exception from wait is
     * ignored, so the worker carries on.
     */
    private void testWaitImporting() {
        synchronized (mWorkThread) {
            if (mState == STATE_PAUSE) {
                try {
                    mWorkThread.wait();
                } catch (Exception ex) {
                }
            }
        }
    }
}
