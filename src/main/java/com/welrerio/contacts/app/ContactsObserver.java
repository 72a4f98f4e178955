/*
 * Watches the contacts provider's raw-contacts table, and the profile table where ContactsHelper
 * reports 4.0 support, and runs two checks on a shared background thread once changes settle.
 * onChange runs on the main-thread handler built in create. Each call cancels any pending detector
 * runnables and reposts them 15 seconds later, so a burst of changes yields one check of each
 * kind; it also clears the need-merge notification. The detectors only forward to sWorker, where
 * checkContactsChange may post a need-sync notification or start a profile upload, and
 * checkIfNeedImport may show an import prompt. No callbacks arrive until register is called.
 */
package com.welrerio.contacts.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.welrerio.common.account.AccountAdapter;
import com.welrerio.common.contact.ContactsHelper;
import com.welrerio.common.util.BLog;
import com.welrerio.contacts.manage.ContactManagementActivity;
import com.welrerio.contacts.manage.merge.ContactManagementService;
import com.welrerio.contacts.store.Settings;
import com.welrerio.contacts_plus.R;
import com.welrerio.profile.AccountProfileInfo;
import com.welrerio.profile.ProfileSyncService;

public class ContactsObserver extends ContentObserver {
    /**
     * One worker thread shared by every instance; the static initializer starts it before building
     * sWorker.
     */
    private static final HandlerThread sWorkerThread = new HandlerThread("contact-observer");
    public static final Handler sWorker;
    private Context mContext;
    private Handler mHandler;

    /**
     * Posted on the main handler so onChange can cancel it with removeCallbacks, then it hands the
     * real work to sWorker so provider and settings queries stay off the main thread.
     */
    private Runnable mContactsChangeDetector = new Runnable() {
        @Override
        public void run() {
            sWorker.post(new Runnable() {
                @Override
                public void run() {
                    checkContactsChange();
                }
            });
        }
    };

    private Runnable mContactsImportDetector = new Runnable() {
        @Override
        public void run() {
            sWorker.post(new Runnable() {
                @Override
                public void run() {
                    checkIfNeedImport();
                }
            });
        }
    };

    private ContactsObserver(Context context, Handler handler) {
        super(handler);
        mContext = context;
        mHandler = handler;
    }

    /**
     * Nothing happens without a login ID. The need-sync notice requires auto sync off, no sync
     * running, "sync_alert_enabled" true (default false), and at least one changed contact. The
     * profile check ignores the alert setting but is also skipped during a sync.
     */
    private void checkContactsChange() {
        BLog.d("checkContactsChange");
        if (TextUtils.isEmpty(AccountAdapter.getLoginID(mContext))) {
            return;
        }

        Settings setting = new Settings(mContext);
        if (!ContactsHelper.canAutoSyncContacts(mContext) && !ContactsHelper.isContactsInSyncing(mContext)
                && setting.getBoolean("sync_alert_enabled", false)) {
            int changedCount = ContactsHelper.getChangedContactsCount(mContext);
            if (changedCount > 0) {
                notifyUserContactNeedSync(changedCount);
            }
        }
        
        if (!ContactsHelper.isContactsInSyncing(mContext)) {
            AccountProfileInfo info = AccountProfileInfo.create(mContext);
            if (info.isProfileChanged()) {
                ProfileSyncService.actionSyncUpProfile(mContext);
            }
        }
    }

    /**
     * The prompt is shown only when an import is needed and isCD is false for
     * "last_contact_import_time"; setCD is called on that key before the notification is shown.
     */
    private void checkIfNeedImport() {
        if (TextUtils.isEmpty(AccountAdapter.getLoginID(mContext))) {
            return;
        }

        if (ContactManagementService.isNeedImport(mContext)
               && !ContactManagementService.isCD("last_contact_import_time", mContext)) {
            ContactManagementService.setCD("last_contact_import_time", mContext);
            ContactManagementService.showDoImportNotification(mContext);
        }
    }

    /**
     * Keeps the application context so the long-lived observer holds no activity, and binds to the
     * main looper so onChange and the detectors' posting happen on the main thread.
     */
    public static ContactsObserver create(Context context) {
        Handler mainHandler = new Handler(context.getMainLooper());
        return new ContactsObserver(context.getApplicationContext(), mainHandler);
    }

    private Uri getPeopleUri() {
        return ContactsContract.RawContacts.CONTENT_URI;
    }

    private Uri getProfileUri() {
        // Returns null below 4.0; register tests the same condition before using it.
        return ContactsHelper.isSDK4_0Available() ? ContactsContract.Profile.CONTENT_URI : null;
    }

    @Override
    public void onChange(boolean selfChange) {
        // The change detector is always cancelled but only rescheduled when no sync is running,
        // while the import detector is always rescheduled. For example, changes at 0, 5 and 10
        // seconds run each check once, around 25 seconds.
        mHandler.removeCallbacks(mContactsChangeDetector);
        if (!ContactsHelper.isContactsInSyncing(mContext)) {
            mHandler.postDelayed(mContactsChangeDetector, 15 * 1000);
        }
        mHandler.removeCallbacks(mContactsImportDetector);
        mHandler.postDelayed(mContactsImportDetector, 15 * 1000);
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(ApplicationGlobals.NOTIFICATION_ID_NEED_MERGE);
    }

    public void register() {
        // Passing true also delivers changes made under descendant URIs, such as single rows.
        mContext.getContentResolver().registerContentObserver(getPeopleUri(), true,
                this);
        if (ContactsHelper.isSDK4_0Available()) {
            mContext.getContentResolver().registerContentObserver(getProfileUri(), true, this);
        }
    }

    public void unregister() {
        mContext.getContentResolver().unregisterContentObserver(this);
    }

    static {
        // Must come before getLooper, which returns null for a thread that has not been started.
        sWorkerThread.start();
        sWorker = new Handler(sWorkerThread.getLooper());
    }
    
    /**
     * Tapping opens ContactManagementActivity; the count fills the title format, so 3 changes
     * insert "3". Reusing request code 0 with FLAG_UPDATE_CURRENT and one fixed notification ID
     * makes a new notice replace the previous one rather than stack.
     */
    private void notifyUserContactNeedSync(int changedCount) {
        Intent intent = new Intent(mContext, ContactManagementActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT); 
        
        Notification n = new Notification(R.drawable.account_welrerio_icon, 
                mContext.getString(R.string.contact_need_sync_notification_ticker), 
                System.currentTimeMillis());
        n.setLatestEventInfo(mContext, 
                String.format(mContext.getString(R.string.contact_need_sync_notification_title), String.valueOf(changedCount)),
                mContext.getString(R.string.contact_need_sync_notification_content), pendingIntent);
        n.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(ApplicationGlobals.NOTIFICATION_ID_NEED_SYNC, n);
    }
}
