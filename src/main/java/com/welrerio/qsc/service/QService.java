/*
 * Keeps a searchable contact index in this app's own provider in step with the system contacts
 * store, and runs each full pass on a background HandlerThread. A pass starts with an
 * UPDATE_CONTACTS message. It reads name, phone and email rows from the contacts Data and Profile
 * tables into contactSideMap, and reads the already indexed rows into phoneSideMap. It then tags
 * each indexed entry with a mode by comparing version, name, contact id and visibility, and
 * applies the inserts, updates, deletes and visibility changes one by one. Both static maps are
 * keyed by raw contact id and are emptied when a pass starts and again when it ends without an
 * exception. A pass is requested an hour after creation when auto update is on, after a two-second
 * debounce timer, or by a manual request, and a listener gets progress for each of the four steps.
 */
package com.welrerio.qsc.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.welrerio.qsc.Constant;
import com.welrerio.qsc.LogTag;
import com.welrerio.qsc.R;
import com.welrerio.qsc.provider.QProvider;
import com.welrerio.qsc.utils.PinyinUtils;
import com.welrerio.qsc.utils.QUtils;
import com.welrerio.qsc.utils.RawWeightUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Not bindable, since onBind returns null; other components reach the running instance through
 * getInstance() and drive it through onStart intents and onManualUpdateClick.
 */
public class QService extends Service {
    private static final String TAG = "QService";

    public static final int CAPITAL = 1;
    public static final int FULLNAME = 2;
    public static final int SEGMENTEDNAME = 3;
    public static final int EMAIL = 4;
    public static final int NUMBER = 5;

    /**
     * What codes for ServiceHandler: UPDATE_CONTACTS runs a full pass and DELAY_UPDATE_CONTACTS
     * goes through the two-second debounce timer first.
     */
    private final static int UPDATE_CONTACTS = 1;
    private final static int DELAY_UPDATE_CONTACTS = 2;
    private final static int WEIGHT_UPDATE = 3;
    /**
     * 1 * 60 * 60 * 1000 = 3,600,000 ms, so the first automatic pass after onCreate waits one
     * hour.
     */
    private final static int ON_BOOT_DELAY_TIME = 1 * 60 * 60 * 1000;
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    /**
     * Holds the first instance created. Later instances do not overwrite it while it is alive; it
     * is cleared when that instance is destroyed, so getInstance() never returns a dead one.
     */
    private static QService sMe = null;

    private QHook mQHook;
    /**
     * True while a pass runs on the handler thread; onManualUpdateClick reads it to refuse a
     * manual run during a pass.
     */
    private boolean mIsSyncing = false;

    private static void log(String logString) {
        LogTag.log(TAG, logString);
    }

    private static void logg(String logString) {
        LogTag.logg(TAG, logString);
    }

    /**
     * Adds the id as one path segment, so Q_URI with 42 gives Q_URI/42; with appendText it builds
     * the per-raw-contact update URI.
     */
    private static Uri appendID(Uri uri, Long id){
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    private static Uri appendText(Uri uri, String id){
        return Uri.withAppendedPath(uri, id);
    }

    /**
     * A single listener slot: a new registration replaces the old one, and the progress callbacks
     * are made on the handler thread, not the main thread.
     */
    private QServiceListener mListener;
    private Context mContext;

    public void registerServiceListener(QServiceListener listener) {
        log("register listener with:" + listener);
        mListener = listener;
    }

    public void unregisterServiceListener() {
        log(" unregister listener ");
        mListener = null;
    }

    public QService() {
    }

    /**
     * Returns null before the first onCreate and after that instance's onDestroy, so callers must
     * check for null.
     */
    public static QService getInstance() {
        return sMe;
    }


    /**
     * Pauses the calling thread, here the handler thread, to slow down provider work; an interrupt
     * is swallowed and only ends the pause early.
     */
    static final void doSleep(long millsecond) {
        try {
            Thread.sleep(millsecond);
        } catch (Exception e) {
        }
    }

    /**
     * 200 ms per row or entry, so 500 contact rows cost about 100 s of sleep in getContactSideInfo
     * alone.
     */
    static void doSleep() {
        doSleep(100 * 2);
    }

    /**
     * Modes that compareMaps sets on phoneSideMap entries and that processPhoneSideMap acts on.
     */
    static final int DELETE = 0;
    static final int INSERT = 1;
    static final int UPDATE = 2;
    static final int DO_NOTHING = 3;
    static final int UPDATE_VISIBLE = 4;

    //contact_id: 0
    //raw_contact_id: 1
    //version: 2
    //data1: 3
    //display_name :4
    //data3 :5
    //lookup: 6
    public final static String CONTENT_FROM_CONTACT = " (mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "' OR mimetype = '" + Phone.CONTENT_ITEM_TYPE + "' OR mimetype = '" + Email.CONTENT_ITEM_TYPE + "')";

    /**
     * Column positions into CONTACT_SIDE_PROJECTION in getContactSideInfo; rows are read by index
     * only, so these must keep the same order as that array.
     */
    private final static int CONTACT_SIDE_CONTACT_ID_INDEX = 0;
    private final static int CONTACT_SIDE_RAW_CONTACT_ID_INDEX = 1;
    private final static int CONTACT_SIDE_VERSION_INDEX = 2;
    private final static int CONTACT_SIDE_DATA1_INDEX = 3;
    private final static int CONTACT_SIDE_DISPLAY_NAME_INDEX = 4;
    private final static int CONTACT_SIDE_DATA3_INDEX = 5;
    private final static int CONTACT_SIDE_LOOKUP_INDEX = 6;
    private final static int CONTACT_SIDE_ACCOUNT_NAME = 7;
    private final static int CONTACT_SIDE_VISIBLE_IN_GROUP = 8;
    private final static int CONTACT_SIDE_MIMETYPE = 9;

    /**
     * A phone number's numberType becomes 1 only when its row's account name equals this and its
     * type column (data3) is non-empty.
     */
    private final static String SIM_ACCOUNT_NAME = "vnd.ophoneos.contact.sim";

    //raw_contact_id : 0
    //contact_id :1
    //version : 2
    //name : 3
    //weight : 4
    //call weight: 5
    //sms weight : 6
    //email weight: 7
    //visible_in_group: 8
    private final static int PHONE_SIDE_RAW_CONTACT_ID_INDEX = 0;
    /**
     * These indexes must match the order of PHONE_SIDE_PROJECTION in getPhoneSideInfo.
     */
    private final static int PHONE_SIDE_CONTACT_ID_INDEX = 1;
    private final static int PHONE_SIDE_VERSION_INDEX = 2;
    private final static int PHONE_SIDE_NAME_INDEX = 3;
    private final static int PHONE_SIDE_WEIGHT_INDEX = 4;
    private final static int PHONE_SIDE_CALL_WEIGHT_INDEX = 5;
    private final static int PHONE_SIDE_SMS_WEIGHT_INDEX = 6;
    private final static int PHONE_SIDE_EMAIL_WEIGHT_INDEX = 7;
    private final static int PHONE_SIDE_VISIBLE_IN_GROUP = 8;


    /**
     * Keyed by raw contact id: contactSideMap holds what the contacts store has now, and
     * phoneSideMap holds what is indexed plus, after compareMaps, the mode to apply; being static,
     * they are shared by every instance.
     */
    private static ConcurrentHashMap<Long, ContactInfo> contactSideMap = new ConcurrentHashMap<Long, ContactInfo>();
    private static ConcurrentHashMap<Long, ContactInfo> phoneSideMap = new ConcurrentHashMap<Long, ContactInfo>();

    /**
     * Called at the start of a pass so that leftovers from an earlier run are never compared, and
     * again at its end to drop the data.
     */
    private static void clear() {
        contactSideMap.clear();
        phoneSideMap.clear();
    }

    /**
     * Fills contactSideMap from the Data rows and then the profile's data rows through one
     * MergeCursor, so the device owner's profile is indexed like any other contact. The rows of
     * one raw contact fold into one ContactInfo: phone rows add to numberSet, email rows add to
     * emailSet, and a name row only creates the entry when none exists. A raw contact with one
     * name, two phones and one email gives one entry with two numbers and one email.
     */
    private void getContactSideInfo() {
        final String[] CONTACT_SIDE_PROJECTION = {
                Data.CONTACT_ID,
                Data.RAW_CONTACT_ID,
                "version",
                Data.DATA1,
                Data.DISPLAY_NAME,
                Data.DATA3,
                Data.LOOKUP_KEY,
                RawContacts.ACCOUNT_NAME,
                Data.IN_VISIBLE_GROUP,
                Data.MIMETYPE,
        };


        Cursor cursor = null;
        Cursor[] cursors = new Cursor[2];

        // If either query throws, cursor stays null and the method returns with contactSideMap
        // empty, which leaves compareMaps nothing to insert or update.
        try {
            cursors[0] = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    CONTACT_SIDE_PROJECTION,
                    CONTENT_FROM_CONTACT,
                    null,
                    null);
            cursors[1] = getContentResolver().query(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"),
                    CONTACT_SIDE_PROJECTION,
                    CONTENT_FROM_CONTACT,
                    null,
                    null);
            cursor = new MergeCursor(cursors);
        } catch (Exception e) {
            if (cursors[0] != null) {
                cursors[0].close();
            }
        }
        log("after query :" + cursor);
        if (cursor != null) {
            int total = cursor.getCount();
            int idx = 0;
            try {
                while (cursor.moveToNext()) {
                    // The sleep comes before every row, skipped rows included.
                    doSleep();
                    idx++;
                    Long raw_contact_id = cursor.getLong(CONTACT_SIDE_RAW_CONTACT_ID_INDEX);
                    Long contact_id = cursor.getLong(CONTACT_SIDE_CONTACT_ID_INDEX);
                    Long version = cursor.getLong(CONTACT_SIDE_VERSION_INDEX);
                    String data1 = cursor.getString(CONTACT_SIDE_DATA1_INDEX);
                    String display_name = cursor.getString(CONTACT_SIDE_DISPLAY_NAME_INDEX);
                    String data3 = cursor.getString(CONTACT_SIDE_DATA3_INDEX);
                    String lookup = cursor.getString(CONTACT_SIDE_LOOKUP_INDEX);
                    String accountName = cursor.getString(CONTACT_SIDE_ACCOUNT_NAME);
                    Boolean visible_in_group = cursor.getInt(CONTACT_SIDE_VISIBLE_IN_GROUP) == 1;
                    String mimetype = cursor.getString(CONTACT_SIDE_MIMETYPE);

                    ContactInfo contactInfo;
                    log(" we get from Contact the mimetype :" + mimetype + " data1:" + data1 + " with raw_contact_id:" + raw_contact_id + " contact_id:" + contact_id + " name:" + display_name + " data3:" + data3 + " lookup:" + lookup + " visible:" + visible_in_group);
                    // Rows with a negative id, an empty data1 (the number, email or name) or no
                    // display name are skipped but still counted in the progress.
                    if (raw_contact_id == null || raw_contact_id < 0 || TextUtils.isEmpty(data1) || TextUtils.isEmpty(display_name) || contact_id == null || contact_id < 0) {

                    } else {
                        if (TextUtils.equals(mimetype, Phone.CONTENT_ITEM_TYPE)) {
                            String number = data1;
                            String type = data3;
                            contactInfo = contactSideMap.get(raw_contact_id);
                            if (contactInfo == null) {

                                ContactInfo newInfo = new ContactInfo();
                                newInfo.visible_in_group = visible_in_group;
                                newInfo.version = version;
                                newInfo.name = display_name;
                                newInfo.id = raw_contact_id;
                                newInfo.contact_id = contact_id;
                                newInfo.numberSet.add(number);
                                // A row with data3 "2" from the SIM account gives 1; the same row
                                // from any other account, or a SIM row with an empty data3, gives
                                // 0.
                                newInfo.numberType = !TextUtils.isEmpty(type) && TextUtils.equals(accountName, SIM_ACCOUNT_NAME) ? 1 : 0;
                                newInfo.lookup = lookup;
                                contactSideMap.put(raw_contact_id, newInfo);
                            } else {
                                // The stored name follows the display name of the latest row read
                                // for this raw contact.
                                if (!display_name.equals(contactInfo.name)) {
                                    contactInfo.name = display_name;
                                }
                                contactInfo.version = version;
                                contactInfo.numberSet.add(number);
                                // version and numberType are overwritten by each later row, so the
                                // last phone row read decides numberType for the whole raw
                                // contact.
                                contactInfo.numberType = !TextUtils.isEmpty(type) && TextUtils.equals(accountName, SIM_ACCOUNT_NAME) ? 1 : 0;
                            }
                        } else if (TextUtils.equals(mimetype, Email.CONTENT_ITEM_TYPE)) {
                            String email = data1;
                            contactInfo = contactSideMap.get(raw_contact_id);
                            if (contactInfo == null) {

                                ContactInfo newInfo = new ContactInfo();
                                newInfo.visible_in_group = visible_in_group;
                                newInfo.version = version;
                                newInfo.name = display_name;
                                newInfo.id = raw_contact_id;
                                newInfo.contact_id = contact_id;
                                newInfo.emailSet.add(email);
                                newInfo.lookup = lookup;
                                contactSideMap.put(raw_contact_id, newInfo);
                            } else {
                                if (!display_name.equals(contactInfo.name)) {
                                    contactInfo.name = display_name;
                                }
                                contactInfo.version = version;
                                contactInfo.emailSet.add(email);
                            }
                        } else if (TextUtils.equals(mimetype, StructuredName.CONTENT_ITEM_TYPE)) {
                            // A name row never changes an existing entry; it only makes sure that
                            // a contact with no phone or email still gets an entry, which
                            // insertPhoneSideContact later hands to NameInserter.
                            contactInfo = contactSideMap.get(raw_contact_id);
                            if (contactInfo == null) {
                                ContactInfo newInfo = new ContactInfo();
                                newInfo.visible_in_group = visible_in_group;
                                newInfo.version = version;
                                newInfo.name = display_name;
                                newInfo.id = raw_contact_id;
                                newInfo.contact_id = contact_id;
                                newInfo.lookup = lookup;
                                contactSideMap.put(raw_contact_id, newInfo);
                            }
                        }
                    }
                    if (mListener != null) {
                        // Step 1 progress carries the row's display name, even for a skipped row.
                        mListener.onProgress(Constant.STEP_1, Constant.TOTAL_STEP, idx, total, display_name);
                    }
                }
            } catch (Exception e) {

            } finally {
                // Any exception ends the scan early and keeps the rows read so far; closing the
                // MergeCursor also closes both cursors it wraps.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Loads what is already indexed from this app's contact table into phoneSideMap, one new
     * ContactInfo per row. Each entry carries the call, SMS and email weights, so that compareMaps
     * can keep them when an entry is rebuilt.
     */
    private void getPhoneSideInfo() {

        final String[] PHONE_SIDE_PROJECTION = {
                "raw_contact_id", /// 0
                "contact_id", /// 1
                "version", ///2
                "name", ///3
                "weight", /// 4
                "call_weight", /// 5
                "sms_weight", /// 6
                "email_weight", /// 7
                "visible_in_group", /// 8
        };

        // No selection, so every indexed row is read.
        String selection = null;

        String[] selection_args = null;

        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(Uri.parse("content://com.welrerio.richmessage.qsc.provider/contact"),
                    PHONE_SIDE_PROJECTION,
                    selection,
                    selection_args,
                    null);
        } catch (Exception e) {
        }

        // A failed query leaves cursor null; phoneSideMap then stays empty and every contact-side
        // entry becomes an INSERT.
        if (cursor != null) {
            int total = cursor.getCount();
            int idx = 0;
            try {
                while (cursor.moveToNext()) {
                    doSleep();
                    idx++;
                    Long raw_contact_id = cursor.getLong(PHONE_SIDE_RAW_CONTACT_ID_INDEX);
                    Long contact_id = cursor.getLong(PHONE_SIDE_CONTACT_ID_INDEX);
                    Long version = cursor.getLong(PHONE_SIDE_VERSION_INDEX);
                    String name = cursor.getString(PHONE_SIDE_NAME_INDEX);
                    int call_weight = cursor.getInt(PHONE_SIDE_CALL_WEIGHT_INDEX);
                    int sms_weight = cursor.getInt(PHONE_SIDE_SMS_WEIGHT_INDEX);
                    int email_weight = cursor.getInt(PHONE_SIDE_EMAIL_WEIGHT_INDEX);
                    Boolean visible_in_group = cursor.getInt(PHONE_SIDE_VISIBLE_IN_GROUP) == 1;
                    // Rows with a negative raw contact id, contact id or version are left out, so
                    // compareMaps treats those contacts as new.
                    if (raw_contact_id == null || raw_contact_id < 0 || version == null || version < 0 || contact_id == null || contact_id < 0) {

                    } else {

                        ContactInfo info = new ContactInfo();
                        info.id = raw_contact_id;
                        info.version = version;
                        info.contact_id = contact_id;
                        info.name = name;
                        info.visible_in_group = visible_in_group;
                        info.saveHandledWeight(call_weight, sms_weight, email_weight);
                        log(" we get from Q the  raw_contact_id:" + raw_contact_id + " contact_id:" + contact_id + " name:" + name + " visible:" + visible_in_group);
                        phoneSideMap.put(raw_contact_id, info);
                    }
                    if (mListener != null) {
                        mListener.onProgress(Constant.STEP_2, Constant.TOTAL_STEP, idx, total, name);
                    }
                }
            } catch (Exception e) {

            } finally {
                cursor.close();
            }
        }

    }

    /**
     * Walks contactSideMap and rewrites phoneSideMap in place with a mode per raw contact. Not
     * indexed yet: a clone marked INSERT. Same version, name and contact id: DO_NOTHING when
     * visibility matches, otherwise a clone marked UPDATE_VISIBLE. Any of those three differing: a
     * clone marked UPDATE. Entries found only in phoneSideMap are not touched here and keep the
     * mode a new ContactInfo starts with.
     */
    private boolean compareMaps() {
        if (phoneSideMap == null || contactSideMap == null) {
            return false;
        }
        Long raw_contact_id;
        ContactInfo phone_side_info;
        ContactInfo contact_side_info;
        int idx = 0;
        int total = contactSideMap.size();
        for (Map.Entry<Long, ContactInfo> m : contactSideMap.entrySet()) {
            doSleep();
            idx++;
            raw_contact_id = m.getKey();
            contact_side_info = m.getValue();

            phone_side_info = phoneSideMap.get(raw_contact_id);

            if (phone_side_info == null) {
                ContactInfo info = contact_side_info.cloneIt();
                info.mode = INSERT;
                phoneSideMap.put(raw_contact_id, info);
            } else {
                // Indexed version 3 with name "Ann" against contact-side version 4 with name "Ann"
                // fails the version test, so it takes the UPDATE branch even though the name is
                // unchanged.
                if (phone_side_info.version.equals(contact_side_info.version) && TextUtils.equals(phone_side_info.name, contact_side_info.name) && phone_side_info.contact_id.equals(contact_side_info.contact_id)) {
                    if (phone_side_info.visible_in_group == contact_side_info.visible_in_group) {
                        phone_side_info.mode = DO_NOTHING;
                    } else {
                        ContactInfo info = contact_side_info.cloneIt();
                        info.mode = UPDATE_VISIBLE;
                        phoneSideMap.put(raw_contact_id, info);
                    }
                } else {
                    phoneSideMap.remove(raw_contact_id);
                    ContactInfo info = contact_side_info.cloneIt();
                    info.mode = UPDATE;
                    // The weights come from the indexed entry because the contact side has none;
                    // carrying them over keeps them through the delete and reinsert done by
                    // updatePhoneSideContact.
                    info.mWeightList = phone_side_info.mWeightList;
                    if (info.hasValidWeight()) {
                        info.old_name = phone_side_info.name;
                    } else {
                        info.old_name = null;
                    }

                    phoneSideMap.put(raw_contact_id, info);
                }
            }
            if (mListener != null) {
                mListener.onProgress(Constant.STEP_3, Constant.TOTAL_STEP, idx, total, "");
            }
        }

        // Returns true once the walk is done, even when contactSideMap was empty, so the
        // processing step still runs.
        return true;
    }

    /**
     * Applies each entry's mode to the index in map iteration order, which gives no fixed order
     * between raw contacts. Returns false and does nothing when the map is empty, as when neither
     * side gave rows. Only the modes that touch the database sleep 200 ms; DO_NOTHING entries only
     * report progress.
     */
    private boolean processPhoneSideMap() {
        if (phoneSideMap == null || phoneSideMap.size() == 0) {
            return false;
        }
        Long raw_contact_id;
        ContactInfo phone_side_info;
        int total = phoneSideMap.size();
        int idx = 0;
        for (Map.Entry<Long, ContactInfo> m : phoneSideMap.entrySet()) {
            idx++;
            raw_contact_id = m.getKey();
            phone_side_info = m.getValue();
            switch (phone_side_info.mode) {
                case DELETE:
                    deletePhoneSideContact(raw_contact_id);
                    doSleep();
                    break;
                case UPDATE_VISIBLE:
                    updateVisiblePhoneSideContact(phone_side_info);
                    doSleep();
                    break;
                case UPDATE:
                    updatePhoneSideContact(phone_side_info);
                    doSleep();
                    break;
                case INSERT:
                    insertPhoneSideContact(phone_side_info);
                    doSleep();
                    break;
                case DO_NOTHING:
                    break;
                default:
                    break;
            }

            if (mListener != null) {
                mListener.onProgress(Constant.STEP_4, Constant.TOTAL_STEP, idx, total, "");
            }
        }
        return true;
    }

    /**
     * Deletes the raw contact's rows from both the lookup and t9lookup tables of QProvider and
     * returns the sum of the two counts. Returns 0 for a negative id or an empty where clause; if
     * the second delete throws, the count from the first is returned.
     */
    private int deletePhoneSideContact(Long rawcontactId) {

        int ret = 0;

        try {

            if (rawcontactId < 0) {

            } else {
                String where = QUtils.appendIDS("raw_contact_id", new Long[]{rawcontactId});

                if (TextUtils.isEmpty(where)) {
                    return 0;
                }

                ret = getContentResolver().delete(appendText(QProvider.Q_URI, "lookup"), where, null);
                ret += getContentResolver().delete(appendText(QProvider.Q_URI, "t9lookup"), where, null);
            }

        } catch (Exception e) {
        }

        return ret;

    }

    /**
     * Same two tables with no where clause, so every indexed row is removed; errors give whatever
     * count was reached.
     */
    private int deletePhoneSideAllContact() {

        int ret = 0;
        try {
            ret = getContentResolver().delete(appendText(QProvider.Q_URI, "lookup"), null, null);
            ret += getContentResolver().delete(appendText(QProvider.Q_URI, "t9lookup"), null, null);
        } catch (Exception e) {
        }
        return ret;

    }

    /**
     * The delete comes before the insert so that the reinserted rows replace the old ones instead
     * of sitting beside them; afterwards the raw weight record for the contact id takes the new
     * name.
     */
    private void updatePhoneSideContact(ContactInfo contactInfo) {
        final Long raw_contact_id = contactInfo.id;
        deletePhoneSideContact(raw_contact_id);
        insertPhoneSideContact(contactInfo);
        RawWeightUtils.updateRawWeightName(mContext, contactInfo.name, contactInfo.contact_id);
    }

    /**
     * Changes only visible_in_group, stored as 1 or 0, on the row addressed as
     * Q_URI/raw_contact_id/<id>, and leaves the indexed names and numbers as they are; errors are
     * swallowed.
     */
    private void updateVisiblePhoneSideContact(ContactInfo contactInfo) {
        final Long raw_contact_id = contactInfo.id;
        final boolean visible = contactInfo.visible_in_group;
        try {
            
            ContentValues cv=new ContentValues();
            cv.put("visible_in_group",visible?1:0);
            getContentResolver().update(appendID(appendText(QProvider.Q_URI, "raw_contact_id"),
                            raw_contact_id),
                    cv,
                    null,
                    null);
        } catch (Exception e) {
        }
    }


    /**
     * Picks an inserter by what the contact has: numbers only, emails only, both, or neither (name
     * only). A null set counts as empty.
     */
    private void insertPhoneSideContact(final ContactInfo contactInfo) {
        boolean hasEmail, hasNumber;
        hasEmail = contactInfo.emailSet != null && contactInfo.emailSet.size() > 0;
        hasNumber = contactInfo.numberSet != null && contactInfo.numberSet.size() > 0;

        if (hasEmail == false && hasNumber == true) {
            log("*************************************  has no email , but has number ");
            try {

                Inserter inserter = new NumberInserter(this, contactInfo);
                inserter.doTask();

            } catch (Inserter.InsertException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (hasEmail == true && hasNumber == false) {
            log("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@  has  email , but has no number ");
            try {

                Inserter inserter = new EmailInserter(this, contactInfo);
                inserter.doTask();

            } catch (Inserter.InsertException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (hasEmail == true && hasNumber == true) {
            log("@@@@@@@@@@@@@@@***************  has  email , and number ");
            try {

                Inserter inserter = new EmailNumberInserter(this, contactInfo);
                inserter.doTask();

            } catch (Inserter.InsertException e) {
                // fall back to a single-kind inserter depending on what failed
                if (e.getErrorCode() == Inserter.InsertException.CODE_EMAIL_EMPTY) {
                    try {
                        log("*************************************  has no email , but has number , this is backup ");
                        Inserter inserter = new NumberInserter(this, contactInfo);
                        inserter.doTask();

                    } catch (Inserter.InsertException e2) {
                        e2.printStackTrace();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                } else if (e.getErrorCode() == Inserter.InsertException.CODE_NUMBER_EMPTY) {
                    try {
                        log("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@  has  email , but has no number , this is backup");
                        Inserter inserter = new EmailInserter(this, contactInfo);
                        inserter.doTask();

                    } catch (Inserter.InsertException e2) {
                        e2.printStackTrace();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                // Any other error code gets no retry in this pass; if nothing was inserted, the
                // next pass finds the contact missing from the index and marks it INSERT again.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            log("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@  has  no email , and has no number ");
            try {

                // mContext is this service, set in onCreate, so NameInserter gets the same object
                // as the other inserters.
                Inserter inserter = new NameInserter(mContext, contactInfo);
                inserter.doTask();

            } catch (Inserter.InsertException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Copies the items into a new list in reverse order and leaves arr unchanged: [a, b, c] gives
     * [c, b, a], and an empty list gives an empty list. A null arr throws NullPointerException.
     */
    public static <T> ArrayList<T> reverse(ArrayList<T> arr) {

        ArrayList<T> theReturn = new ArrayList<T>(arr.size());
        int len = arr.size();
        for (int i = len - 1; i >= 0; i--) {
            theReturn.add(arr.get(i));
        }

        return theReturn;

    }


    @Override
    public void onCreate() {

        if (sMe == null) sMe = this;

        mContext = this;
        // The pinyin tables are set up here, before any pass can run on the handler thread.
        PinyinUtils.initialize();
        // Passes run on this background-priority thread, so the 200 ms sleeps and the provider
        // calls never block the main thread.
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        mQHook = new QHook(this);

        // The first pass is scheduled only when the auto_update_key setting holds Boolean true; a
        // missing or non-Boolean value schedules nothing.
        SettingMgr.SettingBean bean = SettingMgr.getInstance().getSpecificValue("auto_update_key");
        boolean shouldRefresh = false;
        if (bean != null && bean.value instanceof Boolean) {
            shouldRefresh = (Boolean) bean.value;
            if (shouldRefresh) {
                Message msg = mServiceHandler.obtainMessage();
                msg.what = DELAY_UPDATE_CONTACTS;
                mServiceHandler.sendMessageDelayed(msg, ON_BOOT_DELAY_TIME);
            }
        }

    }

    public QHook getHook() {
        return mQHook;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (intent == null) {
            return;
        } else {
            // The command comes from the intent's MIME type, not its action, so senders must set
            // the type.
            final String action = intent.getType();
            if (TextUtils.isEmpty(action)) {
                return;
            } else {
                // Each contacts database change forwards its message extra to QHook; an empty
                // extra is ignored.
                if (TextUtils.equals("com.welrerio.richmessage.SQLITE_CHANGE", action)) {
                    String message = intent.getStringExtra("com.welrerio.richmessage.SQLITE_CHANGE");
                    if (!TextUtils.isEmpty(message)) {
                        if (getHook() != null) {
                            getHook().handleMessage(message);
                        }
                    }
                } else if (TextUtils.equals("art.sync.BATCH_DATA_ACTION_BEGIN", action)) {
                    // The start of a sync batch makes QHook wait and makes UPDATE_CONTACTS
                    // postpone itself; the end releases that and wakes QHook's queued queries.
                    if (getHook() != null) {
                        getHook().setShouldWaitSyncComplete(true);
                    }
                } else if (TextUtils.equals("art.sync.BATCH_DATA_ACTION_END", action)) {
                    if (getHook() != null) {
                        getHook().setShouldWaitSyncComplete(false);
                        getHook().aWakeQueryQueue();
                    }
                }
            }
        }

    }


    /**
     * All passes run one after another on mServiceLooper's thread, so the two steps that fill the
     * maps and the two that use them never overlap.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            } else {
                switch (msg.what) {

                    case UPDATE_CONTACTS: {

                        // arg2 == 1 marks a manual run from onManualUpdateClick; timer-driven runs
                        // have arg2 0.
                        boolean shouldShowToast = msg.arg2 == 1;

                        // Drops queued duplicates so that a burst of requests gives one pass;
                        // requests that arrive while this pass runs are queued again and run after
                        // it.
                        if (hasMessages(UPDATE_CONTACTS)) {
                            removeMessages(UPDATE_CONTACTS);
                        }
                        if (hasMessages(DELAY_UPDATE_CONTACTS)) {
                            removeMessages(DELAY_UPDATE_CONTACTS);
                        }


                        // automatic updates are skipped only when auto update is explicitly disabled
                        if (!shouldShowToast) {
                            SettingMgr.SettingBean bean = SettingMgr.getInstance().getSpecificValue("auto_update_key");
                            // Only an explicit Boolean false stops an automatic run; manual runs
                            // ignore the setting.
                            if (bean != null && bean.value instanceof Boolean && !(Boolean) bean.value) {

                                break;
                            }
                        }
                        if (mQHook != null && mQHook.getShouldWaitSyncComplete()) {
                            log("The Q is suspending because of the contact is do sync , So we wait 10s");
                            // msg is recycled after handleMessage returns, so a copy is posted;
                            // the run retries every 10 s until QHook stops asking to wait.
                            Message queryMsg = Message.obtain(msg);
                            sendMessageDelayed(queryMsg, 1000 * 10);
                            break;
                        }


                        try {
                            if (mListener != null) {
                                mListener.onPrepare();
                            }

                            // Cleared after the try, so an exception in any step still leaves
                            // mIsSyncing false; the swallowed exception also skips onFinish and
                            // the final clear().
                            mIsSyncing = true;

                            if (mQHook != null) {
                                mQHook.clearQueue();
                            }

                            clear();
                            log("1st work is to check contactSide info");
                            getContactSideInfo();

                            log("2nd work is to check phoneSide info");
                            getPhoneSideInfo();

                            log("3rd work is to compare");
                            // The order matters: compareMaps needs both maps filled, and
                            // processPhoneSideMap acts on the modes that compareMaps sets.
                            if (compareMaps()) {
                                log("last work is to do DB work");
                                processPhoneSideMap();
                            }

                            log("will finish :" + String.valueOf(mListener));
                            if (mListener != null) {
                                mListener.onFinish();
                            }

                            clear();
                        } catch (Exception e) {

                        }
                        mIsSyncing = false;
                    }
                    break;
                    case DELAY_UPDATE_CONTACTS: {
                        // Sends an automatic, no-toast request through the two-second timer
                        // instead of going straight to UPDATE_CONTACTS.
                        makeFullUpdate(true, false);
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Replaces any queued UPDATE_CONTACTS with one due in 100 ms, so only the latest request's
     * toast flag survives.
     */
    private void makeUpdateNow(boolean showToast) {
        Message msg = mServiceHandler.obtainMessage();
        msg.what = UPDATE_CONTACTS;
        msg.arg2 = showToast ? 1 : 0;
        mServiceHandler.removeMessages(UPDATE_CONTACTS);
        mServiceHandler.sendMessageDelayed(msg, 100);
    }

    private void makeUpdateNow() {
        makeUpdateNow(false);
    }

    /**
     * onProgress gets the step number, Constant.TOTAL_STEP, the 1-based position and the count
     * within that step, and a name: the row's name in steps 1 and 2, empty in steps 3 and 4.
     */
    public interface QServiceListener {
        public void onPrepare();
        public void onProgress(int item, int total, int pos, int count, String name);
        public void onFinish();

        public void onIdle();
        

    }

    /**
     * A one-shot timer shared by every delayed request.
     */
    CountDownTimer mCount = new ContactUpdateCountDownTimer();

    /**
     * Cancelling and then restarting makes the delay a debounce: calls at 0 s and 1.5 s give a
     * single UPDATE_CONTACTS queued at 3.5 s, which runs about 100 ms later. A direct request also
     * cancels the timer, so a delayed request still pending does not add a second pass.
     */
    private void makeFullUpdate(boolean bDelay, boolean bToastShow) {

        mCount.cancel();
        if (bDelay) {
            mCount.start();
        } else {
            makeUpdateNow(bToastShow);
        }
    }


    @Override
    public void onDestroy() {
        // quit() throws away pending messages, so a scheduled pass never runs after the service is
        // destroyed.
        if (sMe == this) sMe = null;
        mServiceLooper.quit();
    }


    private class ContactUpdateCountDownTimer extends CountDownTimer {
        ContactUpdateCountDownTimer() {
            // 2000 ms in total with 1000 ms ticks; only onFinish does anything.
            super(2000, 1000);
        }

        @Override
        public void onFinish() {
            makeUpdateNow();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Starts an immediate manual run (toast flag set, no debounce) and returns true, or shows the
     * is-syncing toast and returns false while a pass is running. A request made while a pass is
     * queued but not yet started still returns true and merges into that pass.
     */
    public boolean onManualUpdateClick() {
        if (mIsSyncing == false) {
            makeFullUpdate(false, true);
            return true;
        } else {
            QUtils.showToast(this, R.string.is_syncing_try_later);
            return false;
        }
    }


} // end of class
