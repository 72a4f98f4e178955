/*
 * Turns one contact's name, numbers and emails into rows for a lookup table, and the subclasses
 * decide which rows. doTask runs beforeInsert, insert and afterInsert in that order. beforeInsert
 * stores the MD5 name digest on the contact and merges saved weights into it. The subclass insert
 * methods register parsers, fill mValuesList and write it. afterInsert moves weights kept under a
 * changed old name, then empties both lists and drops the context and contact. insertNameSegment
 * and putWeightValues build the rows the subclasses share, and translateNumber reduces a phone
 * number to the key string stored for it.
 */
package com.welrerio.qsc.service;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.welrerio.qsc.parser.CommonTypeToken;
import com.welrerio.qsc.parser.Parser;
import com.welrerio.qsc.utils.DigestUtils;
import com.welrerio.qsc.utils.WeightUtils;
import com.welrerio.qsc.utils.pinyin.PinyinHelper;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * @hide
 * Implement the Insert algorithm ,this class should be
 * extended by something which will implement correspond
 * insert.
 *
 * @see NameInserter
 * @see NumberInserter
 *
 */
public abstract class Inserter implements Closeable {
    protected Context mContext;
    protected ContactInfo mContactInfo;
    /**
     * Rows gathered during insert. Once close sets this to null, insertNameSegment silently drops
     * new rows, because it checks for null before adding.
     */
    protected ArrayList<ContentValues> mValuesList =
                        new ArrayList<ContentValues>();
    /**
     * Filled by subclass beforeInsert overrides and read back inside insert through Parser.find.
     * afterInsert empties it.
     */
    protected List<Parser> mParserList =
                        new ArrayList<Parser>();

    protected static void log(String msg) {
    }

    /**
     * Unchecked, so it can leave doTask without being declared. The error code stays CODE_UNKNOWN
     * unless the two-argument constructor sets another one.
     */
    public static class InsertException extends RuntimeException {
        private int mErrorCode = CODE_UNKNOWN;
        public static final int CODE_UNKNOWN = 1;
        public static final int CODE_NUMBER_EMPTY = 2;
        public static final int CODE_EMAIL_EMPTY = 3;

        InsertException(String msg) {
            super(msg);
        }

        InsertException(String msg, int errorCode) {
            this(msg);
            mErrorCode = errorCode;
        }

        public int getErrorCode() {
            return mErrorCode;
        }
    }

    public Inserter(Context context, ContactInfo info) {
        mContext = context;
        mContactInfo = info;
    }

    /**
     * The order matters: insert reads the name_digest and parsers that beforeInsert sets up.
     * afterInsert nulls mContext and mContactInfo, so each instance runs doTask once. If insert
     * throws, afterInsert is skipped and mValuesList keeps its rows until close.
     */
    public void doTask() throws Exception, InsertException{
        beforeInsert();
        insert();
        afterInsert();
    }

    /**
     * Relies on the name_digest that beforeInsert computed for the new name. The weight rename
     * runs only when old_name is non-empty and differs from name.
     */
    public void afterInsert() {
        // move the weight info stored under the old name to the new name digest.
        if ( mContactInfo.old_name != null &&
           !TextUtils.isEmpty(mContactInfo.old_name) &&
           !TextUtils.equals(mContactInfo.old_name, mContactInfo.name)) {
          String oldDigest  = DigestUtils.digestMD5(mContactInfo.old_name);
          WeightUtils.renameWeight(mContext, oldDigest, mContactInfo.name, mContactInfo.name_digest);
        }

        if (mValuesList != null) {
            mValuesList.clear();
        }

        if (mParserList != null) {
            mParserList.clear();
        }

        // From here on putWeightValues writes nothing, and a further beforeInsert or insert call
        // on this instance fails on the null references.
        mContactInfo = null;
        mContext = null;
    }

    /**
     * Each stored weight found for the name digest goes to addWeight only when it is at least the
     * contact's current weight of the same type. A stored call weight of 5 against a current 3 is
     * passed on; 2 against 3 is not.
     */
    public void beforeInsert() {
        mContactInfo.name_digest  = DigestUtils.digestMD5(mContactInfo.name);
        ArrayList<WeightInfo> weightInfoList =  WeightUtils.getWeightInfoByNameDigest(mContext,
                mContactInfo.name_digest);
        log("before insert we get the weight list :" + weightInfoList + " with name :" + mContactInfo.name);
        if ( weightInfoList != null ) {
            for ( WeightInfo info : weightInfoList ) {
                if ( info.mWeight >=  mContactInfo.getWeight(info.mWeightType))
                    mContactInfo.addWeight(info);
            }
        }
    }

    /**
     * Do the insert
     */
    abstract public void insert();

    /**
     * Releases only the row list; the parsers and the context and contact references stay until
     * afterInsert.
     */
    public void close() throws IOException {
        if (mValuesList != null) {
            mValuesList.clear();
        }
        mValuesList = null;
    }

    /**
     * Adds one row per name segment, all sharing the contact's ids, version, lookup, weights,
     * digest and the given alphabetSortKey. Nothing is added when the name is empty or the segment
     * list is null or empty.
     */
    protected void insertNameSegment(final ContactInfo info,
                      final String number,
                      final String email,
                      final ArrayList<String> segmentedName,
                      final String alphabetSortKey) {

        String fullname = info.name;
        if ( !TextUtils.isEmpty(fullname) &&
              segmentedName != null &&
              segmentedName.size() != 0) {
            int size = segmentedName.size();
            Long version = info.version;
            Long raw_contact_id = info.id;
            Long mContactId = info.contact_id;
            int is_sim = info.numberType;
            String lookup = info.lookup;
            int visible_in_group = info.visible_in_group? 1 : 0;
            int index = 0;
            String name_digest = info.name_digest;
            for (String eachSegment : segmentedName) {
                ContentValues full_insertValues = new ContentValues();
                full_insertValues.put("raw_contact_id", raw_contact_id);
                full_insertValues.put("contact_id", mContactId);
                full_insertValues.put("name", fullname);
                // An empty or null number or email is stored as SQL NULL rather than as an empty
                // string.
                if (!TextUtils.isEmpty(number))
                  full_insertValues.put("number", number);
                else
                  full_insertValues.putNull("number");
                if (!TextUtils.isEmpty(email))
                  full_insertValues.put("email", email);
                else
                  full_insertValues.putNull("email");
                full_insertValues.put("version", version);
                full_insertValues.put("name_key", eachSegment);
                full_insertValues.put("type", Integer.valueOf(CommonTypeToken.SEGMENTED_NAME_TYPE));
                // Segments are numbered in list order: three segments give rows with str_index 0,
                // 1 and 2, each with str_size 3.
                full_insertValues.put("str_index", Integer.valueOf(index));
                full_insertValues.put("str_size", Integer.valueOf(size));
                full_insertValues.put("is_sim", Integer.valueOf(is_sim));
                full_insertValues.put("lookup", lookup);
                // Segment rows get search_type 1, while the full, partial and number rows built by
                // the subclasses get 0. Unlike those rows, these carry no key column.
                full_insertValues.put("search_type", Integer.valueOf(1));
                putWeightValues(full_insertValues);
                full_insertValues.put("visible_in_group", visible_in_group);
                full_insertValues.put("name_digest", name_digest);
                full_insertValues.put("alphabet_sort", alphabetSortKey);

                log("*****************Segmented Name************>>>>>>>>>>>> :"
                   + eachSegment + " with type: FULLNAME TYPE , the value:" + full_insertValues);
                if ( mValuesList != null)
                    mValuesList.add(full_insertValues);
                index++;
            }
        }
    }

    /**
     * Reads weights from mContactInfo, not from the row, so the values reflect what beforeInsert
     * merged. Weight types 0, 1 and 2 fill the call, sms and email columns, and the total comes
     * from getTotalWeight. Once afterInsert has nulled the contact, nothing is written.
     */
    protected void putWeightValues(final ContentValues values) {
        ContactInfo info = mContactInfo;
        if (info != null) {
             int totalWeight = info.getTotalWeight();
             int callWeight = info.getWeight(0);
             int smsWeight = info.getWeight(1);
             int emailWeight = info.getWeight(2);
             // reset all the weight column .
             values.put("weight", totalWeight);
             values.put("call_weight", callWeight);
             values.put("sms_weight", smsWeight);
             values.put("email_weight", emailWeight);
         }
    }

    /**
     * Keeps, in order, each character that PinyinHelper.isValidNumber accepts, plus a character
     * that isPlus accepts, but only at position 0.
     */
    public static String translateNumber(String eachnumber) {
        StringBuilder number = new StringBuilder();
        int index = 0;
        for ( char c: eachnumber.toCharArray()) {
           if ( PinyinHelper.isValidNumber(c)) {
              number.append(c);
           } else if ( index == 0 && PinyinHelper.isPlus(c)) {
        	  number.append(c);
           }
           index++;
        }
        return number.toString();
    }


}
