/*
 * Records one contact event (a call, SMS or email, per the type codes noted below) in a contact's
 * per-type weight rows and refreshes that contact's combined weight. A processor is built from the
 * contact's existing rows, the event bean and a Context. Then process() is called once, after
 * which getTotalWeight() gives the combined weight and clear() drops the references. The Restore
 * variant starts with no rows. It fetches the weight records found under the contact's name,
 * writes them under the contact's person ID and then passes the event to the Normal variant. The
 * Normal variant decays the matching row's count, adds this event, stores the row and updates the
 * lookup table and the name-keyed sync.
 */
package com.welrerio.qsc.service;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.welrerio.qsc.LogTag;
import com.welrerio.qsc.provider.QProvider;
import com.welrerio.qsc.strategy.Strategy;
import com.welrerio.qsc.strategy.StrategyMgr;
import com.welrerio.qsc.utils.DigestUtils;
import com.welrerio.qsc.utils.LookupUtils;
import com.welrerio.qsc.utils.RawWeightUtils;
import com.welrerio.qsc.utils.WeightUtils;

import java.util.ArrayList;

/**
 * Subclasses set mTotalWeight in process(); until then, and after clear(), getTotalWeight()
 * returns 0.
 */
public abstract class WeightProcesser {

    /**
     * Content URI of the per-type raw weight table under the provider's base URI; rows go here
     * with the columns contact_times, last_contacted_time, person_id, name, type and weight.
     */
    protected final Uri mUri = Uri.withAppendedPath(QProvider.Q_URI,
            "raw_weight");
    /**
     * The contact's weight records; lookups by type return the first record whose mWeightType
     * matches.
     */
    protected ArrayList<WeightInfo> mInfoList;
    /**
     * The event being processed: its type, its time and its contact's name and person ID.
     */
    protected WService.WeightBean mBean;
    protected Context mContext;
    protected int mTotalWeight;

    protected static void log(String str) {
        LogTag.log(WeightProcesser.class.getSimpleName(), str);
    }

    /**
     * Codes for what NormalWeightProcesser does to the stored row; INVALID_OPERATION is the
     * starting value before a case is chosen.
     */
    public static final int INSERT_OPERATION = 1;
    public static final int UPDATE_OPERATION = 0;
    public static final int INVALID_OPERATION = -1;

    /**
     * Keeps the caller's list by reference, so records added during process() also appear in the
     * caller's list.
     */
    public WeightProcesser(Context context,
            final ArrayList<WeightInfo> list, WService.WeightBean bean) {
        mInfoList = list;
        mBean = bean;
        mContext = context;
    }

    /**
     * Empties the list before dropping it, so the caller's list is emptied too; the type lookups
     * read mInfoList without a null check, so they must not run after this.
     */
    public void clear() {
        if (mInfoList != null) {
            mInfoList.clear();
        }
        mInfoList = null;
        mBean = null;
        mContext = null;
        mTotalWeight = 0;
    }

    public int getTotalWeight() {
        return mTotalWeight;
    }

    /**
     * Linear scan that returns the first record of the given type, or null if there is none.
     */
    public WeightInfo getWeightInfoByType(int type) {
        WeightInfo info = null;
        for (WeightInfo qinfo : mInfoList) {
            if (qinfo.mWeightType == type) {
                info = qinfo;
                break;
            }
        }
        return info;
    }

    /**
     * Returns 0 when no record of that type exists, so missing types add nothing to the totals.
     */
    public int getWeightByType(int type) {
        int weight = 0;
        WeightInfo info = getWeightInfoByType(type);
        if (info != null) {
            weight = info.mWeight;
        }
        return weight;
    }

    public abstract void process();

    /**
     * Handles a contact with no rows under its person ID; the constructor throws unless the list
     * is null or empty.
     */
    public static class RestoreWeightProcesser extends WeightProcesser {

        public RestoreWeightProcesser(Context context,
                final ArrayList<WeightInfo> list, WService.WeightBean bean) {
            super(context, list, bean);
            if (list != null && list.size() != 0) {
                throw new RuntimeException("list size should not be zeor here");
            }
        }

        public void process() {
            // Records are searched by the contact's name, since the list given for this person was
            // empty.
            final String name = mBean.mContactBean.mName;
            final ArrayList<WeightInfo> list = WeightUtils.getWeightInfoByName(
                    mContext, name);
            WeightInfo info = null;
            ContentValues values = new ContentValues();
            Strategy stragery = StrategyMgr.getInstance()
                    .getDefaultStrategy();
            // A non-null list means records were found by name; they are moved to this person ID
            // and stored, and then the Normal processor applies the event.
            if (list != null) {
                final Long personId = mBean.mContactBean.mPersonId;
                // Each found record is claimed for this person and marked with source 0 before it
                // is written.
                for (WeightInfo qinfo : list) {
                    qinfo.mData = personId;
                    qinfo.mSource = 0;
                }
                info = null;
                for (WeightInfo qinfo: list) {
                    if (qinfo.mWeightType == mBean.mType) {
                        info = qinfo;
                        break;
                    }
                }
                // No stored row for this event's type, so start an empty one. The normal update
                // below counts this event.
                if (info == null) {
                    info = WeightInfo.obtain();
                    info.mContactTimes = 0;
                    info.mData = personId;
                    info.mLastContactTime = mBean.mTime;
                    info.mName = mBean.mContactBean.mName;
                    info.mWeight = stragery.buildStrategyValue(0, info.mLastContactTime);
                    info.mWeightType = mBean.mType;
                    list.add(info);
                } else {
                    // Decays the stored count by the rate for the gap between its last contact and
                    // this event, and rebuilds only the weight from the result; mContactTimes
                    // keeps its stored value. For example, 10 contacts at a rate of 0.25 give
                    // (int) 7.5 = 7.
                    int times = info.mContactTimes;
                    final Long lastContactedTime = info.mLastContactTime;
                    final Long referenceLastContactedTime = mBean.mTime;
                    float b = stragery.getReductionRate(lastContactedTime,
                            referenceLastContactedTime);

                    times = (int) (times * (1 - b));
                    int weight = stragery.buildStrategyValue(times,
                            referenceLastContactedTime);
                    info.mWeight = weight;
                }
                // Writes each record as a new raw weight row and skips any whose
                // buildContentValues() returns null.
                for (WeightInfo qinfo : list) {
                    values = qinfo.buildContentValues();
                    log(" info is : ");
                    qinfo.dump();
                    log("value is :" + values);
                    if (values != null) {
                        RawWeightUtils.insertWeightValues(mContext, values);
                    }
                }
                log("restore finish , let's take a weight process");
                // Reads the rows back by person ID so that the Normal pass works on stored rows
                // that carry _id values, then copies its total weight.
                final ArrayList<WeightInfo> newList = RawWeightUtils
                        .getWeightInfoByPersonID(mContext, personId);
                WeightProcesser processer = new NormalWeightProcesser(
                        mContext, newList, mBean);
                processer.process();
                mTotalWeight = processer.getTotalWeight();
            } else {
                // No records exist under the name, so a first row is stored for this type with one
                // contact, weighted by the strategy for a count of 1 at the event time.
                values.put("contact_times", 1);
                values.put("last_contacted_time", mBean.mTime);
                values.put("person_id",
                        mBean.mContactBean.mPersonId);
                values.put("name", mBean.mContactBean.mName);
                values.put("type", mBean.mType);
                int weight = stragery.buildStrategyValue(1,
                        mBean.mTime);
                values.put("weight", weight);
                mContext.getContentResolver().insert(mUri,
                        values);
                values.clear();
                // The lookup row is updated only if one exists for this person; otherwise only the
                // raw row is written and mTotalWeight stays 0.
                boolean hasLookupInfo = LookupUtils.hasRecords(mContext,
                        mBean.mContactBean.mPersonId);
                if (hasLookupInfo) {
                    // type 0 is call, 1 is sms, 2 is email
                    int callWeight = mBean.mType == 0 ? weight : 0;
                    int smsWeight = mBean.mType == 1 ? weight : 0;
                    int emailWeight = mBean.mType == 2 ? weight : 0;
                    int totalWeight = RawWeightUtils.getTotalWeight(
                            callWeight, smsWeight, emailWeight);
                    log("total weight is: " + totalWeight + " call weight:" + callWeight + " smsWeight:" + smsWeight + " emailWeight:" + emailWeight);
                    mTotalWeight = totalWeight;
                    values.put("call_weight", callWeight);
                    values.put("sms_weight", smsWeight);
                    values.put("email_weight", emailWeight);
                    values.put("weight", totalWeight);

                    mContext.getContentResolver().update(
                            Uri.withAppendedPath(QProvider.Q_URI,
                                    "lookup"),
                            values, "contact_id = ? ",
                            new String[] { mBean.mContactBean.mPersonId.toString() });
                    if (!TextUtils.isEmpty(name)) {
                        final String MD5 = DigestUtils.digestMD5(name);
                        // Picks the single nonzero share, which is the new row's weight, so the
                        // name sync carries the same count and weight as the inserted row.
                        int realWeight = callWeight > 0 ? callWeight : smsWeight > 0 ? smsWeight : emailWeight;
                        WeightInfo insertInfo = WeightInfo.obtain();
                        insertInfo.mContactTimes = 1;
                        insertInfo.mLastContactTime = mBean.mTime;
                        insertInfo.mWeight = realWeight;
                        insertInfo.mWeightType = mBean.mType;
                        WeightUtils.syncWeight(mContext, name, MD5,
                                insertInfo);
                    }
                }
            }
        }

        public void clear() {
            super.clear();
        }

    }

    /**
     * Applies the event to a contact that already has rows; the constructor requires a non-empty
     * list.
     */
    public static class NormalWeightProcesser extends WeightProcesser {

        public NormalWeightProcesser(Context context,
                final ArrayList<WeightInfo> list, WService.WeightBean bean) {
            super(context, list, bean);
            if (list.size() == 0) {
                throw new RuntimeException("list size should not be null here");
            }
        }

        public void process() {
            WeightInfo info = null;
            int operation = INVALID_OPERATION;
            int type = mBean.mType;
            // Only the first record of the event's type is used.
            for (WeightInfo rinfo : mInfoList) {
                if (rinfo.mWeightType == type) {
                    info = rinfo;
                    break;
                }
            }
            log("The match info is :" + info);

            if (info != null) {
                Strategy stragery = StrategyMgr.getInstance()
                        .getDefaultStrategy();
                final float reductionRate = stragery.getReductionRate(
                        info.mLastContactTime, mBean.mTime);
                log("reduction is: " + reductionRate);
                // The decayed count is truncated toward zero, then one is added for this event: 10
                // contacts at a rate of 0.25 become 7, then 8.
                int reducedTimes = (int) (info.mContactTimes * (1 - reductionRate));
                log("reducedTimes: " + reducedTimes);
                // Taking the later time keeps an older event from moving the last contact time
                // back, and the weight is built for that later time.
                long date = Math.max(mBean.mTime, info.mLastContactTime);
                info.mContactTimes = reducedTimes + 1;
                info.mLastContactTime = date;
                info.mSource = 0;
                // The weight is built from the decayed count with the +1 for this event.
                info.mWeight = StrategyMgr.getInstance().getDefaultStrategy()
                        .buildStrategyValue(info.mContactTimes, date);

                operation = UPDATE_OPERATION;
            } else {
                WeightInfo insertInfo = WeightInfo.obtain();
                insertInfo.mContactTimes = 1;
                insertInfo.mLastContactTime = mBean.mTime;
                insertInfo.mName = mBean.mContactBean.mName;
                insertInfo.mData = mBean.mContactBean.mPersonId;
                insertInfo.mWeightType = mBean.mType;
                insertInfo.mSource = 0;
                insertInfo.mWeight = StrategyMgr.getInstance()
                        .getDefaultStrategy()
                        .buildStrategyValue(1, mBean.mTime);
                operation = INSERT_OPERATION;

                info = insertInfo;

                // Added to the list so that the per-type weights computed below include the new
                // row.
                mInfoList.add(info);
            }

            info.dump();

            ContentValues values = new ContentValues();

            switch (operation) {
            case UPDATE_OPERATION:
                values.put("contact_times",
                        info.mContactTimes);
                values.put("last_contacted_time",
                        info.mLastContactTime);
                values.put("person_id", (Long) info.mData);
                values.put("name", info.mName);
                values.put("type",
                        info.mWeightType);
                values.put("weight",
                        info.mWeight);
                // Updates the stored row by its _id, so the matched record must have come from
                // storage with mID set.
                mContext.getContentResolver().update(
                        mUri,

                        values,
                        "_id = ? ",
                        new String[] { info.mID.toString() });

                break;
            case INSERT_OPERATION:
                values.put("contact_times",
                        info.mContactTimes);
                values.put("last_contacted_time",
                        info.mLastContactTime);
                values.put("person_id", (Long) info.mData);
                values.put("name", info.mName);
                values.put("type",
                        info.mWeightType);
                values.put("weight",
                        info.mWeight);
                mContext.getContentResolver().insert(mUri,
                        values);
                break;
            default:
                return;
            }

            // The same ContentValues is reused for the lookup row, so the raw-row columns must be
            // cleared first.
            values.clear();
            // type 0 is call, 1 is sms, 2 is email
            int callWeight = getWeightByType(0);
            int smsWeight = getWeightByType(1);
            int emailWeight = getWeightByType(2);
            int totalWeight = RawWeightUtils.getTotalWeight(
                    callWeight, smsWeight, emailWeight);
            mTotalWeight = totalWeight;
            // mTotalWeight is set whether or not a lookup row exists; only the lookup write
            // depends on this check.
            if (LookupUtils.hasRecords(mContext,
                    mBean.mContactBean.mPersonId)) {
                values.put("call_weight", callWeight);
                values.put("sms_weight", smsWeight);
                values.put("email_weight", emailWeight);
                values.put("weight", totalWeight);

                mContext.getContentResolver().update(
                        Uri.withAppendedPath(QProvider.Q_URI,
                                "lookup"),
                        values, "contact_id = ? ",
                        new String[] { mBean.mContactBean.mPersonId.toString() });
            }
            final String name = mBean.mContactBean.mName;
            // The name-keyed sync is skipped for a null or empty name; the record passed is the
            // one just updated or inserted.
            if (!TextUtils.isEmpty(name)) {
                final String MD5 = DigestUtils.digestMD5(name);
                WeightUtils.syncWeight(mContext, name, MD5, info);
            }
        }

        public void clear() {
            super.clear();
        }
    }
}
