/*
 * Runs one of two background scans on a low-priority thread, chosen by the start action: a delayed
 * duplicate-contact analysis or a check for accounts whose contacts may need importing. When the
 * scan finds work it posts a notification, and then the service stops itself. Each scan is
 * rate-limited by a three-day cooldown, kept as a timestamp per scan in a private
 * SharedPreferences file; isCD reads the timestamp and setCD writes it when a scan begins. Static
 * helpers start the scans, report the static running flag, and hand duplicate lists straight to a
 * MergeHandler without the service.
 */
package com.welrerio.contacts.manage.merge;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;

import com.welrerio.common.util.BLog;
import com.welrerio.contacts.app.ApplicationGlobals;
import com.welrerio.contacts.manage.ContactManagementActivity;
import com.welrerio.contacts.manage.imports.AccountMgr;
import com.welrerio.contacts.manage.imports.SysContactsReader;
import com.welrerio.contacts_plus.R;
import com.welrerio.json.JSONArray;
import com.welrerio.json.JSONException;
import com.welrerio.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ContactManagementService extends Service {

    public static final String LAST_CONTACT_MANAGE = "last_contact_manage";
    public static final String LAST_CONTACT_IMPORT_JSON = "last_contact_import_json";
    public static final String LAST_CONTACT_MANAGE_TIME = "last_contact_manage_time";
    public static final String LAST_CONTACT_IMPORT_TIME = "last_contact_import_time";
    public static final String ACTION_CONTACTS_MANAGE_IMPORT_ANALYZE = "com.welrerio.contactsmanage.import.SCAN";
    public static final String ACTION_CONTACTS_MANAGE_NECESSARY_ANALYZE = "com.welrerio.contactsmanage.necessary.SCAN";
    public static final String ACCOUNT_NAME = "account_name";
    public static final String ACCOUNT_TYPE = "account_type";
    private static final String TAG = "ContactManagementService";

    /**
     * Static, so it is shared by the running instance and by isServiceBusy, which other code can
     * call without a service instance; it is set on each start command and cleared in stop.
     */
    private static boolean mIsRunning = false;

    /** How long the duplicate scan waits before it runs. */
    static long sNecessaryScanDelay = 120000L;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BLog.d(TAG, "service create.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mIsRunning = true;
        if (intent != null) {
            String action = intent.getAction();
            runAction(action);
        } else {
            // With START_STICKY the system may restart the service after killing it and pass a
            // null intent; there is then nothing to do, so the service stops.
            stop();
        }
        return START_STICKY;
    }

    private void analyzeContacts() {
        // The cooldown is stamped before the analysis, so it starts even when no duplicates are
        // found or the analysis throws.
        setCD(LAST_CONTACT_MANAGE_TIME, this);
        MergeHandler handler = MergeHandlerFactory.newInstanceContactMergeHandler(this);
        List<String> contactsList = handler.analyzeMergeList();
        if (!contactsList.isEmpty()) {
            showNotification(contactsList);
            BLog.d(TAG, "Show contacts management merge notification.");
        }
        stop();
    }

    public static boolean batchMerge(List<DuplicatedContacts> contactsList, Context context) {
        BLog.d(TAG, "service begin merge with the list.");
        // Null or empty input returns false without creating a handler, and a null handler from
        // the factory also gives false; otherwise the handler's merge result is returned. This
        // runs on the caller's thread and does not use a service instance.
        if (contactsList == null || contactsList.isEmpty()) {
            return false;
        } else {
            MergeHandler handler = MergeHandlerFactory.newInstanceContactMergeHandler(context);
            return handler == null ? false : handler.merge(contactsList);
        }
    }

    private void importContactsScan() {
        // Same order as analyzeContacts: the cooldown is recorded first, then the check runs.
        setCD(LAST_CONTACT_IMPORT_TIME, this);
        if (isNeedImport(this)) {
            showDoImportNotification(this);
        }
        stop();
    }

    public static boolean isCD(String type, Context context) {
        SharedPreferences sp = context.getSharedPreferences(LAST_CONTACT_MANAGE, Context.MODE_PRIVATE);
        // A missing key reads as 0, meaning never scanned, which the check below treats as out of
        // cooldown.
        long lastCheckTime = sp.getLong(type, 0);
        long currentTime = System.currentTimeMillis();
        // three days
        long cdTime = 259200000L;
        // Math.abs makes a stored time in the future count too: if the clock was set back so the
        // stored time is one day ahead, the difference is one day, within 259200000 ms, and the
        // call still reports cooldown.
        if (Math.abs(currentTime - lastCheckTime) <= cdTime && lastCheckTime != 0) {
            BLog.d(TAG, "In CD of " + type + ".");
            return true;
        }
        BLog.d(TAG, "Not in CD of " + type + ".");
        return false;
    }

    /**
     * Returns false when the only account is of type com.welrerio, or when the stored JSON cannot be
     * parsed. Otherwise returns true when a non-com.welrerio account has contacts and either nothing
     * is recorded yet or no recorded entry names that account.
     */
    public static boolean isNeedImport(Context context) {
        try {
            AccountMgr am = new AccountMgr(context);
            Account[] accounts = am.getAccounts();
            if (accounts.length == 1 && "com.welrerio".equals(accounts[0].type)) {
                return false;
            } else {
                SharedPreferences sp = context.getSharedPreferences(LAST_CONTACT_MANAGE, Context.MODE_PRIVATE);
                String json = sp.getString(LAST_CONTACT_IMPORT_JSON, "");
                // An empty stored string becomes an empty array rather than a parse error.
                JSONArray jsonArray = TextUtils.isEmpty(json) ? new JSONArray() : new JSONArray(
                        json);
                for (Account account : accounts) {
                    if (!"com.welrerio".equals(account.type)) {
                        SysContactsReader contRead = new SysContactsReader(context);
                        long[] contactIds = contRead.getAccountIDs(account);
                        if (contactIds != null && contactIds.length >= 1) {
                            if (jsonArray.length() == 0) {
                                return true;
                            } else {
                                boolean recorded = false;
                                // Linear search for an entry whose name and type both equal the
                                // account's; an entry with the same name but another type does not
                                // count, so the method can still return true.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    if (account.name.equals(object.optString(ACCOUNT_NAME))
                                            && account.type.equals(object
                                                    .optString(ACCOUNT_TYPE))) {
                                        recorded = true;
                                        break;
                                    }
                                }
                                if (!recorded && contactIds != null && contactIds.length > 0) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isServiceBusy(Context context) {
        return mIsRunning;
    }

    private void runAction(String action) {
        // A null or empty action stops the service at once and starts no thread.
        if (TextUtils.isEmpty(action)) {
            stop();
        } else {
            if (ACTION_CONTACTS_MANAGE_NECESSARY_ANALYZE.equals(action)) {
                // In cooldown the service stops without waiting; otherwise the delayed thread runs
                // analyzeContacts, which stamps the cooldown only after the sleep.
                if (isCD(LAST_CONTACT_MANAGE_TIME, this)) {
                    stop();
                } else {
                    Thread necessaryThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                sleep(sNecessaryScanDelay);
                                // analyzeContacts calls stop itself, so only the interrupted path
                                // needs its own stop.
                                analyzeContacts();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                stop();
                            }
                        }
                    };
                    // Scans run at minimum priority on their own thread, which keeps the work off
                    // the main thread that delivers onStartCommand.
                    necessaryThread.setPriority(Thread.MIN_PRIORITY);
                    necessaryThread.start();
                }
            }
            // Checked separately from the first action; the two action strings differ, so at most
            // one branch runs per call.
            if (ACTION_CONTACTS_MANAGE_IMPORT_ANALYZE.equals(action)) {
                if (isCD(LAST_CONTACT_IMPORT_TIME, this)) {
                    stop();
                } else {
                    Thread importThread = new Thread() {
                        @Override
                        public void run() {
                            importContactsScan();
                        }
                    };
                    importThread.setPriority(Thread.MIN_PRIORITY);
                    importThread.start();
                }
            }
        }
    }

    public static void scanAfterContactChange(Context context) {
        Intent intent = new Intent(context, ContactManagementService.class);
        intent.setAction(ACTION_CONTACTS_MANAGE_NECESSARY_ANALYZE);
        context.startService(intent);
    }

    public static void scanIfNeedImport(Context context) {
            Intent intent = new Intent(context, ContactManagementService.class);
            intent.setAction(ACTION_CONTACTS_MANAGE_IMPORT_ANALYZE);
            context.startService(intent);
    }

    public static void setCD(String type, Context context) {
        SharedPreferences sp = context.getSharedPreferences(LAST_CONTACT_MANAGE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(type, System.currentTimeMillis());
        // commit writes synchronously, so the stamp is stored before the scan goes on.
        editor.commit();
        BLog.d(TAG, "Set " + type + " CD .");
    }

    public static void showDoImportNotification(Context context) {
        Notification notification = new Notification(R.drawable.account_welrerio_icon,
                context.getText(R.string.contact_import_info), System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        Intent intent = ContactManagementActivity.notificationAction(context,
                ApplicationGlobals.NOTIFICATION_ID_NEED_IMPORT);

        // Its own request code keeps it apart from the merge notification's pending intent, whose
        // extras FLAG_UPDATE_CURRENT would otherwise replace.
        PendingIntent pIntent = PendingIntent.getActivity(context, ApplicationGlobals.NOTIFICATION_ID_NEED_IMPORT, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, context.getText(R.string.contact_manage),
                context.getText(R.string.contact_import_info), pIntent);

        NotificationManager notificationManager = ((NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE));

        notificationManager.notify(ApplicationGlobals.NOTIFICATION_ID_NEED_IMPORT, notification);
    }

    private void showNotification(List<String> list) {
        Notification notification = new Notification(R.drawable.account_welrerio_icon,
                getText(R.string.contact_manage_info), System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        Intent intent = ContactManagementActivity.notificationAction(this,
                ApplicationGlobals.NOTIFICATION_ID_NEED_MERGE);
        // The cast needs the list to be an ArrayList at run time, or ClassCastException is thrown;
        // the names reach the activity as the "MergeList" extra.
        intent.putStringArrayListExtra("MergeList", (ArrayList<String>) list);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any pending intent already made with that
        // code and replaces its extras, so a tapped notification carries the latest list.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(this, getText(R.string.contact_manage),
                getText(R.string.contact_manage_info), pIntent);

        NotificationManager notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));

        // Posting under the same id replaces a merge notification already shown rather than adding
        // a second one.
        notificationManager.notify(ApplicationGlobals.NOTIFICATION_ID_NEED_MERGE, notification);
    }

    /**
     * stop service
     */
    private void stop() {
        // The shared flag is cleared before stopSelf, so isServiceBusy reads false from here on.
        mIsRunning = false;
        BLog.d(TAG, "service stoped.");
        stopSelf();
    }

}
