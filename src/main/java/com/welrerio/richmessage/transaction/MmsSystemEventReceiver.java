/*
 * Dispatches each broadcast by its action string, so only one branch runs per intent. Package add,
 * remove and replace events for skin or plugin packages update plugin status and broadcast a
 * refresh. Skin events also keep a theme-list content provider in step, and plugin events rebuild
 * the contact caches. Other actions are forwarded to SystemEventService or TransactionService,
 * send pending SMS once the radio is back in service, reset or update preferences, or refresh the
 * user's own contact info after a contacts database change. The field mContext is overwritten at
 * the start of every call and only read later in that same call.
 */
package com.welrerio.richmessage.transaction;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.ServiceState;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.welrerio.richmessage.data.Contact;
import com.welrerio.richmessage.data.ContactInfoCache;
import com.welrerio.richmessage.data.ContactSelf;
import com.welrerio.richmessage.drm.DrmUtils;
import com.welrerio.richmessage.mms.util.PduCache;
import com.welrerio.richmessage.plugin.PluginUtils;
import com.welrerio.richmessage.ui.MessageUtils;
import com.welrerio.richmessage.util.NumberLocationManager;
import com.welrerio.richmessage.util.ThemeManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

/**
 * BroadcastReceiver that handles package changes of plugins and skins, service
 * state changes, notification actions, pending PDU sends, account logout and
 * contacts database changes.
 */
public class MmsSystemEventReceiver extends BroadcastReceiver {
    private static final String TAG = "MmsSystemEventReceiver";

    /**
     * Because this is a constant true, every received intent is logged at verbose level.
     */
    private static final boolean LOCAL_LOGV = true;

    /**
     * Handled by starting TransactionService with the data URI as a string and a type extra of 2.
     */
    public static final String SEND_PDU_ACTION = "com.android.mms.mmsmanager.SEND";

    public static final String NOTIFICATION_ACTION = "com.welrerio.richmessage.notification.action";

    public static final String UPDATE_NOTIFICATION_ACTION = "com.welrerio.richmessage.update_notification.action";

    /**
     * Both prefixes include the "package:" scheme, so only data strings naming a skin or plugin
     * package yield a package name. For any other package, packageName stays null and the empty
     * checks skip the package branches.
     */
    private static final String PKG_THEME_PREFIX = "package:com.welrerio.richmessage.skin.";
    private static final String PKG_PLUGIN_PREFIX = "package:com.welrerio.richmessage.plugin.";

    /**
     * Reassigned on every onReceive; the location-plugin and theme-removal code read it instead of
     * the context parameter.
     */
    private Context mContext;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (LOCAL_LOGV) {
            Log.v(TAG, "Intent received: " + intent);
        }
        String action = intent.getAction();
        String packageName = null;
        String data = intent.getDataString();
        // For example, "package:com.welrerio.richmessage.skin.blue" passes the check, and
        // substring(8) removes the eight characters of "package:" to leave
        // "com.welrerio.richmessage.skin.blue".
        if (data != null
                && (data.startsWith(PKG_THEME_PREFIX) || data.startsWith(PKG_PLUGIN_PREFIX))) {
            // strip the "package:" scheme
            packageName = data.substring(8);
        }
        mContext = context;

        // Built for every action but sent only from the package branches; its extra is null when
        // the data was not a skin or plugin package.
        Intent refresh = new Intent("com.welrerio.richmessage.plugin.intent.action.package.change").putExtra(
                "package_name", packageName);
        if ("com.welrerio.richmessage.show_toast".equals(action)) {
            int resId = intent.getIntExtra("resId", 0);
            Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            // A non-empty packageName implies that data was non-null and matched one of the
            // prefixes, so data.startsWith below cannot see null.
            if (!TextUtils.isEmpty(packageName)) {
                PluginUtils.updateAllPluginInfoStatus(context);
                context.sendBroadcast(refresh);
                // add theme in theme book
                if (data.startsWith(PKG_THEME_PREFIX)) {
                    // Names already in ThemeManager.resThemeList are not inserted, so only themes
                    // outside that list get a row in the theme provider.
                    if (!ThemeManager.resThemeList.contains(packageName)) {
                        ContentValues values = new ContentValues();
                        values.put("name", packageName);
                        context.getContentResolver().insert(
                                Uri.parse("content://com.welrerio.richmessage.theme/list"), values);
                    }
                } else if (packageName.startsWith("com.welrerio.richmessage.plugin")) {
                    // The shared-preference flag is written before init runs on the new manager.
                    if (packageName.contains("location")) {
                        NumberLocationManager n = new NumberLocationManager(mContext);
                        NumberLocationManager.putToSharedPrefer(mContext, true);
                        n.init();
                    }

                    // The cache is cleared and then initialised again, and Contact is
                    // re-initialised, so lookups made after the plugin change rebuild their data.
                    ContactInfoCache.clearCache();
                    ContactInfoCache.init(context.getApplicationContext());
                    Contact.init(context.getApplicationContext());

                    Intent it = new Intent("com.welrerio.richmessage.intent.pluin.refresh");
                    context.sendBroadcast(it);
                }
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            if (!TextUtils.isEmpty(packageName)) {
                PluginUtils.updateAllPluginInfoStatus(context);
                context.sendBroadcast(refresh);
                if (packageName.startsWith("com.welrerio.richmessage.plugin")) {
                    if (packageName.contains("location")) {
                        NumberLocationManager.uninstall(mContext);
                    }

                    ContactInfoCache.clearCache();
                    ContactInfoCache.init(context.getApplicationContext());
                    Contact.init(context.getApplicationContext());

                    Intent it = new Intent("com.welrerio.richmessage.intent.pluin.refresh");
                    context.sendBroadcast(it);
                } else {
                    // This reads the same data string as data, so this is the skin branch of a
                    // removal.
                    if (intent.getDataString().startsWith(PKG_THEME_PREFIX)) {
                        // Only themes outside resThemeList have a row to delete, mirroring the
                        // insert done on install.
                        if (!ThemeManager.resThemeList.contains(packageName)) {
                            mContext.getContentResolver().delete(
                                    Uri.parse("content://com.welrerio.richmessage.theme/list"),
                                    "name=?",
                                    new String[] { packageName });
                        }
                        SharedPreferences s = mContext.getSharedPreferences(
                                "com.welrerio.richmessage.theme",
                                Context.MODE_PRIVATE);
                        // When no theme was ever saved, the default "com.welrerio.richmessage" is
                        // compared, which never matches a skin package name.
                        String currentTheme = s.getString("now_theme_is",
                                "com.welrerio.richmessage");
                        if (currentTheme.equals(packageName)) {
                            // the current theme was removed: fall back to the default and restart
                            s.edit().putString("now_theme_is", "com.welrerio.richmessage").commit();
                            // The Runnable is invoked directly on this thread, so System.exit(0)
                            // ends the process right here and onReceive never returns.
                            new Runnable() {
                                @Override
                                public void run() {
                                    System.exit(0);
                                }
                            }.run();
                        }
                    }
                }
            }
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            if (!TextUtils.isEmpty(packageName)) {
                PluginUtils.updateAllPluginInfoStatus(context);
                context.sendBroadcast(refresh);
            }
        } else if ("android.intent.action.CONTENT_CHANGED".equals(action)) {
            Uri uri = (Uri) intent.getParcelableExtra("deleted_contents");
            // The URI from the "deleted_contents" extra is purged from the shared PduCache.
            PduCache.getInstance().purge(uri);
        } else if ("android.intent.action.SERVICE_STATE".equals(action)) {
            // This stays null if any reflective step throws, and then the branch does nothing
            // beyond logging the error.
            ServiceState services_state = null;
            try {
                // ServiceState.newFromBundle is hidden, so call it through reflection
                Class<?> rServiceState = Class.forName("android.telephony.ServiceState");
                Method get = rServiceState.getMethod("newFromBundle", new Class[]{Bundle.class});
                services_state = (ServiceState) get.invoke(null, intent.getExtras());
            } catch (Exception e) {
                Log.e(TAG, "when SmsMessage.createFromPdu, get error=" + e.toString());
            }
            if (services_state != null) {
                Log.d(TAG, "service state: " + services_state.getState());
                // Pending SMS are resent only on a transition reported as STATE_IN_SERVICE; other
                // states are logged and ignored.
                if (services_state.getState() == ServiceState.STATE_IN_SERVICE) {
                    MessageUtils.sendAllPendingSmsMessage(context, true);
                }
            }
        } else if ("com.welrerio.richmessage.action.START_UP".equals(action)) {
            // DRM storage is cleaned synchronously before the start-up action is forwarded to
            // SystemEventService.
            DrmUtils.cleanupStorage(context);
            Intent in = new Intent(context, SystemEventService.class);
            in.setAction(action);

            context.startService(in);
        } else if ("com.welrerio.action.MASTERRESET".equals(action)) {
            File file = new File("/data/data/com.welrerio.richmessage/shared_prefs/com.welrerio.richmessage_preferences.xml");
            try {
                // File.delete reports a missing file by returning false, so the catch only sees
                // exceptions such as a SecurityException.
                file.delete();
            } catch (Exception ex) {
                Log.e(TAG, "delete file exception " + ex.getMessage());
            }
        } else if (NOTIFICATION_ACTION.equals(action)) {
            Intent in = new Intent(context, SystemEventService.class);
            in.setAction(action);
            // The spam flag is copied only when it is true; otherwise the service intent carries
            // no "spam_new" extra.
            if (intent.getBooleanExtra("spam_new", false)) {
                in.putExtra("spam_new", true);
            }
            context.startService(in);
        } else if ("com.welrerio.richmessage.NOTIFICATION_DELETED_ACTION".equals(action)) {
            // Keyguard clear unread
            Intent keyguard_intent = new Intent("com.welrerio.android.keyguard_clear_mailtips");
            context.sendBroadcast(keyguard_intent);

            Intent in = new Intent(context, SystemEventService.class);
            in.setAction(action);
            context.startService(in);
        } else if (UPDATE_NOTIFICATION_ACTION.equals(action)) {
            Intent in = new Intent(context, SystemEventService.class);
            in.setAction(action);
            context.startService(in);
        } else if (SEND_PDU_ACTION.equals(action)) {
            // The intent must carry a data URI, since toString is called on it without a null
            // check.
            Uri uri = intent.getData();
            Intent in = new Intent(context, TransactionService.class);
            in.putExtra("uri", uri.toString());
            in.putExtra("type", 2);
            context.startService(in);
        } else if ("com.welrerio.intent.action.ACCOUNT_LOGOUT".equals(action)) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "com.welrerio.richmessage_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            // Logging out turns the "pref_key_im_on" preference off, and commit writes it
            // synchronously.
            ed.putBoolean("pref_key_im_on", false);
            ed.commit();
        } else if ("com.welrerio.richmessage.SQLITE_CHANGE".equals(action)) {
            String value = intent.getStringExtra("value");
            if (!TextUtils.isEmpty(value)) {
                // value format: db path$table name$rowids$operation
                StringTokenizer st = new StringTokenizer(value, "$");
                if (st.countTokens() != 4) {
                    Log.v(TAG, "The Intent is not well-formed:" + value);
                } else {
                    String path = st.nextToken();
                    String table = st.nextToken();
                    String rowids = st.nextToken();
                    // The fourth field must be a decimal integer; parseInt throws
                    // NumberFormatException otherwise, and nothing here catches it.
                    int operation = Integer.parseInt(st.nextToken());
                    Log.v(TAG, "The detail msg is:" + path + " table:" + table + " rowids:" + rowids + " operation:" + operation);
                    // Only changes to the raw_contacts table of the contacts provider's
                    // contacts2.db are processed.
                    if (!TextUtils.equals(path, "/data/data/com.android.providers.contacts/databases/contacts2.db")
                            || !TextUtils.equals(table, "raw_contacts")) {
                        Log.v(TAG, "The DB is not we needs");
                    } else {
                        // Only a single range such as "7-7" is handled; lists containing ";" are
                        // skipped.
                        if (!rowids.contains(";") && rowids.contains("-")) {
                            // only update the profile id
                            String[] splits = rowids.split("-");
                            // The first id is tested with ContactsContract.isProfileId, which is
                            // true only for ids in the range reserved for the user's profile. An
                            // ordinary id such as 7 therefore leaves the self-contact info
                            // untouched.
                            if (splits != null && splits.length == 2 && ContactsContract.isProfileId(Long.parseLong(splits[0]))) {
                                ContactSelf.updateContactSelfInfo(context);
                            }
                        }
                    }
                }
            }
        }
    }
}
