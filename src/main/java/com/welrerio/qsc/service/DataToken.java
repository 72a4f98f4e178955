/*
 * Keeps the app's own contact search tables in step with the system contacts provider for a set of
 * raw contact ids. obtain() parses a source string such as "12-18" or "12-18;13-9" into a single-
 * or multi-operation token, whose subclass supplies prepare() and process(); run() calls them and
 * then clear(). For insert and update requests, getContactSideSingleInfo and
 * getPhoneSideSingleInfo fill two maps keyed by raw_contact_id, compareSingleMaps marks each
 * phone-side entry with a mode, and processPhoneSideSingleMap carries those modes out through
 * deletes, inserter classes and visibility updates. The two maps are the token's shared state;
 * clear() empties and nulls them, so they are gone after the first run.
 */
package com.welrerio.qsc.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.welrerio.qsc.LogTag;
import com.welrerio.qsc.provider.QProvider;
import com.welrerio.qsc.utils.QUtils;
import com.welrerio.qsc.utils.RawWeightUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class DataToken {

    /**
     * Operation codes as they appear after the '-' in a source string; convertOperateCode maps
     * them to the internal modes below, so 18 becomes INSERT and 9 becomes DELETE.
     */
    static final int SQLITE_DELETE_ALL = 1;
    static final int SQLITE_INSERT = 18;
    static final int SQLITE_UPDATE = 23;
    static final int SQLITE_DELETE = 9;

    /**
     * Internal modes, used both in OperateBean.mOp and as ContactInfo.mode; UNCHANGED marks an
     * unrecognised code and makes obtain() drop that entry, while DO_NOTHING and UPDATE_VISIBLE
     * are set by compareSingleMaps.
     */
    static final int UNCHANGED = 0;
    static final int INSERT = 1;
    static final int UPDATE = 2;
    static final int DELETE = 3;
    static final int DELETE_ALL = 4;
    static final int DO_NOTHING = 5;
    static final int UPDATE_VISIBLE = 6;

    /**
     * Number of parts an entry must split into on SEPARATOR, the id and the code: "5-18"
     * qualifies, but "5-18-1" and "5" do not.
     */
    static final int OP_SIZE = 2;

    /**
     * SEMICOLON separates entries of a multi-operation source, and SEPARATOR splits each entry
     * into id and code.
     */
    static final String SEMICOLON = ";";
    static final String SEPARATOR = "-";

    protected Context mContext;
    protected String mSource;

    /**
     *
     * source用于获取哪些数据需要进行处理 可以是多个“；” 或者单个联系人
     * @param context
     * @param source
     */
    DataToken(Context context, String source) {
        mSource = source;
        mContext = context;
    }


    /**
     * process() is skipped when prepare() returns false, but clear() still runs; an exception from
     * any step is printed and swallowed, and one thrown before clear() leaves the maps uncleared.
     */
    public void run() {
        try {
            if (prepare()) {
                process();
            }
            clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract boolean prepare();

    protected abstract void process();

    /**
     * Empties and then nulls both maps and the source; afterwards compareSingleMaps returns false
     * and any call that reads or fills the maps fails, so this must be the last step in a token's
     * life.
     */
    protected void clear() {
        mContactSideSingleMap.clear();
        mPhoneSideSingleMap.clear();
        mSource = null;
        mPhoneSideSingleMap = null;
        mContactSideSingleMap = null;
    }

    @Override
    public String toString() {
        return "source is:" + mSource;
    }

    /**
     * Removes the phone-side data of the given raw contacts: rows of the lookup and t9lookup
     * tables matching the selection built by QUtils.appendIDS, then their raw weight items. Null
     * or empty input or an empty selection does nothing; exceptions are swallowed, and one thrown
     * by an earlier step skips the later ones.
     */
    private void deletePhoneSideContact(Long[] rcids) {
        if (rcids == null || rcids.length == 0) {
            return;
        }

        String where = QUtils.appendIDS("raw_contact_id", rcids);
        if (TextUtils.isEmpty(where)) return;
        try {
            mContext.getContentResolver().delete(
                    Uri.withAppendedPath(QProvider.Q_URI, "lookup"), where, null);
            mContext.getContentResolver().delete(
                    Uri.withAppendedPath(QProvider.Q_URI, "t9lookup"), where, null);
            RawWeightUtils.removeItemsByRawContactId(mContext, rcids);
        } catch (Exception e) {
        }
    }

    /**
     * Same three steps as deletePhoneSideContact, but with a null selection, so every row of both
     * tables and all raw weight data are removed.
     */
    protected void processDeleteAllContacts() {
        try {
            mContext.getContentResolver().delete(
                    Uri.withAppendedPath(QProvider.Q_URI, "lookup"), null, null);
            mContext.getContentResolver().delete(
                    Uri.withAppendedPath(QProvider.Q_URI, "t9lookup"), null, null);
            RawWeightUtils.removeAll(mContext);
        } catch (Exception e) {
        }
    }

    /**
     * Deletion needs no comparison with the system contacts, so the phone-side rows are removed
     * directly without reading either side.
     */
    protected void processDeleteContact(Long[] rcids) {
        log("processDeleteContact :  " + rcids);
        deletePhoneSideContact(rcids);
    }

    /**
     * Reads both sides and lets compareSingleMaps pick the action, so an update request for a raw
     * contact the phone side lacks ends up inserted, and one whose version, name, contact id and
     * visibility already match does nothing.
     */
    protected void processUpdateContact(Long[] rcids) {
        getContactSideSingleInfo(rcids);
        getPhoneSideSingleInfo(rcids);
        if (compareSingleMaps()) {
            processPhoneSideSingleMap();
        }
    }

    /**
     * Same steps as processUpdateContact: the mode comes from the comparison, not the request, so
     * an insert for a raw contact already stored with equal version, name and contact id becomes
     * DO_NOTHING, or UPDATE_VISIBLE if only visibility differs. Entries accumulate in both maps
     * across calls until clear().
     */
    protected void processInsertContact(Long[] rcids) {
        getContactSideSingleInfo(rcids);
        getPhoneSideSingleInfo(rcids);
        if (compareSingleMaps()) {
            processPhoneSideSingleMap();
        }
    }

    /***
     * 通过rcids 获取相应的contact side的contact信息
     */
    protected void getContactSideSingleInfo(Long[] rcids) {
        String selection = QUtils.appendIDS("raw_contact_id", rcids);

        Uri uri;
        // The profile check looks only at rcids[0], so the whole batch is read from either the
        // profile data URI or the normal data URI, and rcids must hold at least one id.
        if (ContactsContract.isProfileId(rcids[0])) {
            uri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                    "data");
        } else {
            uri = Uri.parse("content://com.android.contacts/data");
        }

        // Only structured name, phone and email rows are read; other data kinds never reach the
        // map.
        selection += " AND "
                + " (mimetype = 'vnd.android.cursor.item/name'"
                + " OR mimetype = 'vnd.android.cursor.item/phone_v2'"
                + " OR mimetype = 'vnd.android.cursor.item/email_v2')";
        Cursor c = null;
        try {
            // Column order must match the CONTACT_SIDE_* index constants, e.g. data1 at 3 and
            // mimetype at 9; changing one means changing the other.
            final String[] CONTACT_SIDE_PROJECTION = { "contact_id",
                    "raw_contact_id", "version", "data1", "display_name",
                    "data3", "lookup", "account_name", "in_visible_group",
                    "mimetype"
            };
            c = mContext.getContentResolver().query(uri, CONTACT_SIDE_PROJECTION, selection, null,
                    null);
        } catch (Exception e) {
            // A failed query is only printed; c stays null and nothing from this batch enters the
            // map.
            e.printStackTrace();
        }
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    Long contact_id = c.getLong(CONTACT_SIDE_CONTACT_ID_INDEX);
                    Long raw_contact_id = c.getLong(CONTACT_SIDE_RAW_CONTACT_ID_INDEX);
                    Long version = c.getLong(CONTACT_SIDE_VERSION_INDEX);
                    String data1 = c.getString(CONTACT_SIDE_DATA1_INDEX);
                    String display_name = c.getString(CONTACT_SIDE_DISPLAY_NAME_INDEX);
                    String data3 = c.getString(CONTACT_SIDE_DATA3_INDEX);
                    String lookup = c.getString(CONTACT_SIDE_LOOKUP_INDEX);
                    String accountName = c.getString(CONTACT_SIDE_ACCOUNT_NAME);
                    boolean in_visible_group = c.getInt(CONTACT_SIDE_VISIBLE_IN_GROUP) == 1;
                    String mimetype = c.getString(CONTACT_SIDE_MIMETYPE);

                    // Rows with an empty data value or display name, or a negative id, are
                    // skipped; a raw contact with no usable rows gets no entry, so
                    // compareSingleMaps neither inserts nor updates it.
                    if (raw_contact_id == null || raw_contact_id < 0
                            || TextUtils.isEmpty(data1) || TextUtils.isEmpty(display_name)
                            || contact_id == null || contact_id < 0) {
                        continue;
                    }

                    // One ContactInfo per raw contact collects all its rows: the first row of any
                    // kind creates it and fixes visibility, contact id and lookup; later phone and
                    // email rows only refresh name and version and add to the sets.
                    ContactInfo singleInfo;
                    if (TextUtils.equals(mimetype, "vnd.android.cursor.item/phone_v2")) {
                        String number = data1;
                        String numberType = data3;
                        singleInfo = mContactSideSingleMap.get(raw_contact_id);
                        if (singleInfo == null) {
                            singleInfo = new ContactInfo();
                            singleInfo.visible_in_group = in_visible_group;
                            singleInfo.version = version;
                            singleInfo.name = display_name;
                            singleInfo.id = raw_contact_id;
                            singleInfo.contact_id = contact_id;
                            singleInfo.numberSet.add(number);
                            // numberType is 1 only when the row has a data3 type and its account
                            // equals SIM_ACCOUNT_NAME; each later phone row overwrites it, so the
                            // last phone row read decides.
                            singleInfo.numberType = !TextUtils.isEmpty(numberType) && TextUtils.equals(accountName,SIM_ACCOUNT_NAME)? 1 : 0;
                            singleInfo.lookup = lookup;
                            mContactSideSingleMap.put(raw_contact_id, singleInfo);
                        } else {
                            if (!display_name.equals(singleInfo.name)) {
                                singleInfo.name = display_name;
                            }
                            singleInfo.version = version;
                            singleInfo.numberSet.add(number);
                            singleInfo.numberType = !TextUtils.isEmpty(numberType) && TextUtils.equals(accountName,SIM_ACCOUNT_NAME)? 1 : 0;
                        }
                    } else if (TextUtils.equals(mimetype, "vnd.android.cursor.item/email_v2")) {
                        String email = data1;
                        singleInfo = mContactSideSingleMap.get(raw_contact_id);
                        if (singleInfo == null) {
                            singleInfo = new ContactInfo();
                            singleInfo.visible_in_group = in_visible_group;
                            singleInfo.version = version;
                            singleInfo.name = display_name;
                            singleInfo.id = raw_contact_id;
                            singleInfo.contact_id = contact_id;
                            singleInfo.emailSet.add(email);
                            singleInfo.lookup = lookup;
                            mContactSideSingleMap.put(raw_contact_id, singleInfo);
                        } else {
                            if (!display_name.equals(singleInfo.name)) {
                                singleInfo.name = display_name;
                            }
                            singleInfo.version = version;
                            singleInfo.emailSet.add(email);
                        }
                    } else if (TextUtils.equals(mimetype, "vnd.android.cursor.item/name")) {
                        // A name row creates an entry only when none exists, so a contact with a
                        // name but no number or email still gets an entry, which
                        // insertPhoneSideContact later hands to NameInserter.
                        singleInfo = mContactSideSingleMap.get(raw_contact_id);
                        if (singleInfo == null) {
                            singleInfo = new ContactInfo();
                            singleInfo.visible_in_group = in_visible_group;
                            singleInfo.version = version;
                            singleInfo.name = display_name;
                            singleInfo.id = raw_contact_id;
                            singleInfo.contact_id = contact_id;
                            singleInfo.lookup = lookup;
                            mContactSideSingleMap.put(raw_contact_id, singleInfo);
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                // An exception while reading is swallowed, and rows read before it stay in the
                // map.
                if (c != null)
                    c.close();
            }
        }
    }

    /**
     * Both keyed by raw_contact_id. The contact-side map holds what the system provider has for
     * the current ids; the phone-side map starts with the app's stored rows and, after
     * compareSingleMaps, holds the action to take for each id.
     */
    private ConcurrentHashMap<Long, ContactInfo> mContactSideSingleMap = new ConcurrentHashMap<Long, ContactInfo>();
    private ConcurrentHashMap<Long, ContactInfo> mPhoneSideSingleMap = new ConcurrentHashMap<Long, ContactInfo>();

    /***
     * 获取phone side的相应的联系人信息
     * @param rcids
     */
    private void getPhoneSideSingleInfo(Long[] rcids) {
        Cursor c = null;
        ContactInfo ci = null;

        // Reads the stored rows for the same ids from the app's contact provider; only ids,
        // version, name, visibility and the call, sms and email weights are kept, and all
        // exceptions are swallowed, leaving whatever was read so far.
        String selection = QUtils.appendIDS("raw_contact_id", rcids);
        // Column order must match the PHONE_SIDE_* index constants.
        String[] PHONE_SIDE_PROJECTION = {
                "raw_contact_id", "contact_id", "version",
                "name", "weight",
                "call_weight", "sms_weight", "email_weight", "visible_in_group"
        };
        try {
            c = mContext.getContentResolver().query(
                    Uri.parse("content://com.welrerio.richmessage.qsc.provider/contact"), PHONE_SIDE_PROJECTION, selection, null,
                    null);

            if (c != null) {
                while (c.moveToNext()) {
                    Long raw_contact_id = c.getLong(PHONE_SIDE_RAW_CONTACT_ID_INDEX);
                    Long contact_id = c.getLong(PHONE_SIDE_CONTACT_ID_INDEX);
                    Long version = c.getLong(PHONE_SIDE_VERSION_INDEX);
                    String name = c.getString(PHONE_SIDE_NAME_INDEX);
                    c.getInt(PHONE_SIDE_WEIGHT_INDEX);
                    int callWight = c.getInt(PHONE_SIDE_CALL_WEIGHT_INDEX);
                    int smsWeight = c.getInt(PHONE_SIDE_SMS_WEIGHT_INDEX);
                    int emailWeight = c.getInt(PHONE_SIDE_EMAIL_WEIGHT_INDEX);
                    boolean in_visible_group = c.getInt(PHONE_SIDE_VISIBLE_IN_GROUP) == 1;

                    // A row with a negative raw id or version is skipped and so counts as absent,
                    // which makes compareSingleMaps insert that contact again.
                    if (raw_contact_id == null || raw_contact_id < 0 || version == null
                            || version < 0) {
                        continue;
                    }
                    ci = new ContactInfo();
                    ci.id = raw_contact_id;
                    ci.version = version;
                    ci.name = name;
                    ci.visible_in_group = in_visible_group;
                    ci.contact_id = contact_id;
                    // The weights are kept so compareSingleMaps can carry them into the UPDATE
                    // entry that replaces this one.
                    ci.saveHandledWeight(callWight, smsWeight, emailWeight);
                    // put replaces any earlier entry, so with duplicate rows for one raw id the
                    // last row read wins.
                    mPhoneSideSingleMap.put(raw_contact_id, ci);
                }
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /***
     * 比较两组map
     * @return
     */
    private boolean compareSingleMaps() {
        // Only true after clear() has nulled the maps; then nothing is processed.
        if (mPhoneSideSingleMap == null || mContactSideSingleMap == null) {
            return false;
        }
        for (Iterator<Map.Entry<Long, ContactInfo>> iter = mContactSideSingleMap.entrySet().iterator(); iter
                .hasNext();) {
            Map.Entry<Long, ContactInfo> entry = iter.next();
            Long id = entry.getKey();
            ContactInfo contactSideContactInfo = entry.getValue();

            ContactInfo phoneSideContactInfo = mPhoneSideSingleMap.get(id);
            if (phoneSideContactInfo != null) {
                // Version, name and contact id must all match for the stored row to count as
                // current; e.g. stored version 3 against system version 4 takes the UPDATE branch.
                if (phoneSideContactInfo.version.equals(contactSideContactInfo.version)
                        && TextUtils.equals(phoneSideContactInfo.name,
                                contactSideContactInfo.name)
                        && phoneSideContactInfo.contact_id.equals(contactSideContactInfo.contact_id)) {
                    // Only visibility differs: the entry is swapped for a copy of the contact side
                    // marked UPDATE_VISIBLE, so processPhoneSideSingleMap rewrites just the
                    // visible_in_group column instead of reinserting.
                    if (phoneSideContactInfo.visible_in_group != contactSideContactInfo.visible_in_group){
                        ContactInfo updateVisibleContactInfo = contactSideContactInfo.cloneIt();
                        updateVisibleContactInfo.mode = UPDATE_VISIBLE;
                        mPhoneSideSingleMap.put(id,updateVisibleContactInfo);
                    }else {
                        phoneSideContactInfo.mode = DO_NOTHING;
                    }
                } else {
                    // The stored entry is replaced by a copy of the contact side marked UPDATE
                    // that keeps the stored weights; old_name is set to the stored name only when
                    // those weights are valid.
                    mPhoneSideSingleMap.remove(id);
                    ContactInfo newCi = contactSideContactInfo.cloneIt();
                    newCi.mode = UPDATE;
                    newCi.mWeightList = phoneSideContactInfo.mWeightList;
                    if (newCi.hasValidWeight()) {
                        newCi.old_name = phoneSideContactInfo.name;
                    } else {
                        newCi.old_name = null;
                    }
                    mPhoneSideSingleMap.put(id, newCi);
                }
                continue;
            }
            // No stored row, so a copy marked INSERT is added. Ids present only on the phone side
            // are not visited by this loop and keep their mode.
            ContactInfo newCi = contactSideContactInfo.cloneIt();
            newCi.mode = INSERT;
            mPhoneSideSingleMap.put(id, newCi);
        }
        // True whenever both maps exist, even if the contact side found nothing.
        return true;
    }

    /**
     * 具体更新，插入，删除
     */
    private void processPhoneSideSingleMap() {
        // Inserts and updates run one contact at a time, each followed by QService.doSleep;
        // deletions and visibility changes are collected and issued afterwards as one batch each.
        if (mPhoneSideSingleMap == null || mPhoneSideSingleMap.size() == 0) {
            return;
        }

        ArrayList<Long> willBeDeleteIDS = new ArrayList<Long>();
        ArrayList<Long> willBeUpdateVisibleIDS = new ArrayList<Long>();
        ArrayList<Long> willBeUpdateInVisibleIDS = new ArrayList<Long>();
        for (Iterator<Map.Entry<Long, ContactInfo>> iter = mPhoneSideSingleMap.entrySet().iterator(); iter
                .hasNext();) {
            Map.Entry<Long, ContactInfo> entry = iter.next();
            Long id = entry.getKey();
            ContactInfo ci = entry.getValue();

            // DO_NOTHING and any other mode fall to default and are skipped.
            switch (ci.mode) {
            case INSERT:
                insertPhoneSideContact(ci);
                QService.doSleep();
                break;
            case UPDATE:
                updatePhoneSideContact(ci);
                QService.doSleep();
                break;
            case DELETE:
                willBeDeleteIDS.add(id);
                break;
            case UPDATE_VISIBLE:
                    // Visible and invisible ids go to separate batches because one update call
                    // sets one value; e.g. a copy whose contact side has visible_in_group true
                    // lands in the first batch and gets 1.
                    if (ci.visible_in_group) {
                        willBeUpdateVisibleIDS.add(id);
                    } else {
                        willBeUpdateInVisibleIDS.add(id);
                    }
                break;
            default:
                break;
            }
        }

        if (willBeDeleteIDS.size() > 0) {
            deletePhoneSideContact(willBeDeleteIDS.toArray(new Long[willBeDeleteIDS.size()]));
        }
        if (willBeUpdateVisibleIDS.size()>0) {
            updateVisiblePhoneSideContact(willBeUpdateVisibleIDS.toArray(new Long[willBeUpdateVisibleIDS.size()]),true);
        }
        if (willBeUpdateInVisibleIDS.size()>0) {
            updateVisiblePhoneSideContact(willBeUpdateInVisibleIDS.toArray(new Long[willBeUpdateInVisibleIDS.size()]),false);
        }
    }

    /**
     * Sets visible_in_group to 1 or 0 on the lookup table rows of the given raw contacts; the
     * t9lookup table is not changed here, and failures are only printed.
     */
    private void updateVisiblePhoneSideContact(Long[] visible_group_raw_contact_ids,boolean visible_group) {
        String WHERE = QUtils.appendIDS("raw_contact_id", visible_group_raw_contact_ids);
        ContentValues values = null;
        try {
            values = new ContentValues();
            values.put("visible_in_group", visible_group ? 1:0);
            mContext.getContentResolver().update(Uri.withAppendedPath(QProvider.Q_URI, "lookup"), values, WHERE, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deleting first means rows built from the old name or numbers do not remain beside the
     * reinserted ones; the raw weight name is then updated through contact_id.
     */
    private void updatePhoneSideContact(ContactInfo contactInfo) {
        deletePhoneSideContact(toArray(contactInfo.id));
        insertPhoneSideContact(contactInfo);
        RawWeightUtils.updateRawWeightName(mContext, contactInfo.name, contactInfo.contact_id);
    }

    /**
     * Picks an inserter by what the contact carries: numbers only, emails only, both, or neither.
     * Every failure is printed and not rethrown, so processPhoneSideSingleMap moves on to the next
     * contact.
     */
    private void insertPhoneSideContact(ContactInfo contactInfo) {
        boolean has_email = false;
        boolean has_number = false;

        if (contactInfo.emailSet != null && contactInfo.emailSet.size() > 0) {
            has_email = true;
        }

        if (contactInfo.numberSet != null && contactInfo.numberSet.size() > 0) {
            has_number = true;
        }

        if (!has_email && has_number) {
            log("*************************************  has no email , but has number ");
            try {
                new NumberInserter(mContext, contactInfo).doTask();
            } catch (Inserter.InsertException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (has_email && !has_number) {
            log("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@  has  email , but has no number ");
            try {
                new EmailInserter(mContext, contactInfo).doTask();
            } catch (Inserter.InsertException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (has_email && has_number) {
            log("@@@@@@@@@@@@@@@***************  has  email , and number ");
            try {
                // When the combined insert throws, error code 3 retries with NumberInserter and
                // code 2 with EmailInserter; any other code is only printed, and a failing retry
                // is printed too.
                new EmailNumberInserter(mContext, contactInfo).doTask();
            } catch (Inserter.InsertException e) {
                if (e.getErrorCode() == 3) {
                    try {
                        log("*************************************  has no email , but has number , this is backup ");
                        new NumberInserter(mContext, contactInfo).doTask();

                    } catch (Inserter.InsertException ex) {
                        ex.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (e.getErrorCode() == 2) {
                    try {
                        log("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@  has  email , but has no number , this is backup");
                        new EmailInserter(mContext, contactInfo).doTask();
                    } catch (Inserter.InsertException ex) {
                        ex.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Neither numbers nor emails, e.g. an entry built only from a name row.
            log("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@  has  no email , and has no number ");
            try {
                new NameInserter(mContext, contactInfo).doTask();
            } catch (Inserter.InsertException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     *
     * <p>
     * Watch the sting source which given by QSC, and determine how many params
     * giving by QSC contacts side
     *
     * @param source
     *            source is type by string, split by ";" or "-" and
     *            "new SingleDataToken or MultiDataToken"
     * @return the operate token
     *         <p>
     *         <ul>
     *         <li>{@link #SQLITE_DELETE_ALL} stands for that delete all contacts</li>
     *         <li>{@link #SQLITE_INSERT} stands for that insert a contact to the phoneSide</li>
     *         <li>{@link #SQLITE_DELETE} stands for that delete a contact from the phoneSide</li>
     *         <li>{@link #SQLITE_UPDATE} stands for that update a contact from the phoneSide</li>
     *         </ul>
     *         <br>
     *         <br>
     *         <ul>
     *         <li>{@link #INSERT} stands for that insert data, according code as {@value #SQLITE_INSERT} </li>
     *         <li>{@link #UPDATE} stands for that update data, according code as {@value #SQLITE_UPDATE} </li>
     *         <li>{@link #DELETE} stands for that delete data, according code as {@value #SQLITE_DELETE} </li>
     *         <li>{@link #DELETE_ALL} stands for that delete all data, according code as {@value #SQLITE_DELETE_ALL}
     *         </li>
     *         </ul>
     *         </p>
     */
    public static DataToken obtain(Context context, String source) {
        // Returns null for an empty source, for any form that matches neither branch, and when no
        // entry is valid.
        DataToken token = null;
        if (TextUtils.isEmpty(source)) {
            return token;
        }
        // Single form "id-code": e.g. "42-18" gives id 42 with INSERT and a SingleDataToken; a
        // code mapping to UNCHANGED, or a split into anything but two parts, yields null.
        if (source.contains(DataToken.SEPARATOR) && !source.contains(DataToken.SEMICOLON)) {
            String[] sArray = source.split(DataToken.SEPARATOR);
            if (sArray != null && sArray.length == OP_SIZE) {
                // A non-numeric id is not caught here, so parseLong's NumberFormatException leaves
                // obtain().
                Long id = Long.parseLong(sArray[0]);
                int op = convertOperateCode(sArray[1]);
                if (id >= 0L && op != UNCHANGED) {
                    token = new SingleDataToken(context, source, new OperateBean(id, op));
                }
            }
        } else if (source.contains(DataToken.SEMICOLON) && source.contains(DataToken.SEPARATOR)) {
            // split drops trailing empty strings, so "7-23;" yields one entry and still builds a
            // MultiDataToken.
            String[] strs = source.split(DataToken.SEMICOLON);
            if (strs == null || strs.length <= 0) {
                return token;
            }
            log("strs is :" + strs.length);
            ArrayList<OperateBean> list = new ArrayList<OperateBean>();
            for (int i = 0; i < strs.length; i++) {
                String[] sArray = strs[i].split(DataToken.SEPARATOR);
                if (sArray != null && sArray.length == OP_SIZE) {
                    Long id = Long.parseLong(sArray[0]);
                    int op = convertOperateCode(sArray[1]);
                    if (id >= 0L && op != UNCHANGED) {
                        list.add(new OperateBean(id, op));
                    }
                }

            }
            // Built only when at least one entry survived; otherwise null is returned.
            if (list.size() > 0) {
                token = new MultiDataToken(context, source, list);
            }

        }
        return token;
    }

    /**
     * Maps a code string to an internal mode: 1 to DELETE_ALL, 18 to INSERT, 23 to UPDATE and 9 to
     * DELETE; any other number, an empty string or non-numeric text gives UNCHANGED.
     */
    private static int convertOperateCode(String _op) {
        int code = UNCHANGED;
        if (!TextUtils.isEmpty(_op)) {
            try {
                Integer operator = Integer.parseInt(_op);
                switch(operator){
                    case SQLITE_DELETE_ALL: {
                        code = DELETE_ALL;
                        break;
                    }
                    case SQLITE_INSERT:{
                        code = INSERT;
                        break;
                    }
                    case SQLITE_UPDATE:{
                        code = UPDATE;
                        break;
                    }
                    case SQLITE_DELETE:{
                        code = DELETE;
                        break;
                    }
                    default:{
                        code = UNCHANGED;
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return code;
    }

    /**
     * Wraps one id for the array-based methods, as updatePhoneSideContact does for a single raw
     * contact.
     */
    public static Long[] toArray(Long singal) {
        return new Long[] {
            singal
        };
    }

    /**
     * One parsed entry of the source: the raw contact id and the internal mode produced by
     * convertOperateCode.
     */
    public static class OperateBean {

        public Long mID;
        public int mOp;

        public OperateBean(Long id, int op) {
            mID = id;
            mOp = op;
        }
    }

    /**
     * Compared with each phone row's account name; used only to set numberType.
     */
    private static final String SIM_ACCOUNT_NAME = "vnd.ophoneos.contact.sim" ;
    /**
     * Indexes into CONTACT_SIDE_PROJECTION in getContactSideSingleInfo and must follow its column
     * order.
     */
    private static final int CONTACT_SIDE_CONTACT_ID_INDEX = 0;
    private static final int CONTACT_SIDE_RAW_CONTACT_ID_INDEX = 1;
    private static final int CONTACT_SIDE_VERSION_INDEX = 2;
    private static final int CONTACT_SIDE_DATA1_INDEX = 3;
    private static final int CONTACT_SIDE_DISPLAY_NAME_INDEX = 4;
    private static final int CONTACT_SIDE_DATA3_INDEX = 5;
    private static final int CONTACT_SIDE_LOOKUP_INDEX = 6;
    private static final int CONTACT_SIDE_ACCOUNT_NAME = 7 ;
    private static final int CONTACT_SIDE_VISIBLE_IN_GROUP = 8;
    private static final int CONTACT_SIDE_MIMETYPE = 9;

    // phone database
    private static final int PHONE_SIDE_RAW_CONTACT_ID_INDEX = 0;
    /**
     * Indexes into PHONE_SIDE_PROJECTION in getPhoneSideSingleInfo and must follow its column
     * order.
     */
    private static final int PHONE_SIDE_CONTACT_ID_INDEX = 1;
    private static final int PHONE_SIDE_VERSION_INDEX = 2;
    private static final int PHONE_SIDE_NAME_INDEX = 3;
    private static final int PHONE_SIDE_WEIGHT_INDEX = 4;
    private static final int PHONE_SIDE_CALL_WEIGHT_INDEX = 5;
    private static final int PHONE_SIDE_SMS_WEIGHT_INDEX = 6;
    private static final int PHONE_SIDE_EMAIL_WEIGHT_INDEX = 7;
    private static final int PHONE_SIDE_VISIBLE_IN_GROUP = 8;


    /**
     * All messages from this class go to LogTag under the tag "DataToken".
     */
    protected static void log(String t) {
        LogTag.log("DataToken", t);
    }

}
