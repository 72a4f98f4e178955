package com.welrerio.qsc.service;

import com.welrerio.qsc.utils.RawWeightUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * a contact info include name weight number email etc.
 * */
public final class ContactInfo {
    
    public static final int PHONE = 0; //from phone
    public static final int SIM = PHONE + 1; // from sim
    
    public Long id;
    public Long raw_contact_id;
	public Long contact_id;
    public String lookup;
    public String name;
    public String name_digest;
    public String old_name;

    /**
     * record phone sim ...
     * @see #PHONE
     * @see #SIM
     * */
    public int numberType;

    public Long version;

    /**
     * the contact is visible in the group or not
     * by default it is true
     */
    public boolean visible_in_group = true;

    public int mode;

    /**
     * getTotalWeight computes its result from mWeightList and neither reads nor writes this field.
     */
    public int totalWeight;
    public List<WeightInfo> mWeightList = new ArrayList<WeightInfo>();

    public HashSet<String> numberSet;
    public HashSet<String> emailSet;
    
    /**
     * Constructor
     */
    ContactInfo() {
    	this(false);
    }

    /**
     * Constructor
     * */
    ContactInfo(final boolean clone) {
        // A clone leaves numberSet and emailSet null, so they must be assigned before use.
        if (!clone) {
            numberSet = new HashSet<String>();
            emailSet = new HashSet<String>();
        }
        mode = 0;
    }

    /**
     * @see Object#toString
     * */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("name :").append(name).append(" id:").append(id)
                .append(" version:").append(version).append(" mode:").append(mode)
                .append(" visible_in_group:").append(visible_in_group);
        return builder.toString();
    }
    
    /**
     * @return this object itself
     * */
    public ContactInfo cloneIt() {
        return this;
    }

    /**
     * Add the weight info from the information
     * */
    public void addWeight(final WeightInfo info) {
        // Keeps at most one entry per weight type. An existing entry of the same type is dropped,
        // and the new one goes to the end.
        int weightType = info.mWeightType;
        WeightInfo duplicate = getWeightInfo(weightType);
        if (duplicate != null) {
            mWeightList.remove(duplicate);
        }
        mWeightList.add(info);
    }
   
    /**
     * Return the total weight of the contact info
     * @return total weight
     * */
    public int getTotalWeight() {
        // Types 0, 1 and 2 are the same codes that saveHandledWeight writes. A missing type counts
        // as 0.
        int callWeight = getWeight(0); // call
        int smsWeight = getWeight(1); // sms
        int emailWeight = getWeight(2); // email

        return RawWeightUtils.getTotalWeight(callWeight, smsWeight, emailWeight);
    }
    
    /**
     * add weight to one type
     * */
    public void addWeight(final int weight, final int weightType) {
        // This replaces the weight rather than adding to it, and only when an entry of this type
        // already exists; otherwise nothing changes.
        WeightInfo found = getWeightInfo(weightType);
        if (found != null) {
            found.mWeight = weight;
        }
    }
    
    /**
     * Get the weight with type
     * */
    public int getWeight(final int weightType) {
        int ret = 0;
        WeightInfo found = getWeightInfo(weightType);
        if (found != null) {
            ret = found.mWeight;
        }
        return ret;
    }

    /**
     * Get weight info with type
     * */
    public WeightInfo getWeightInfo(final int weightType) {
        WeightInfo found = null;
        // The first match is returned, which is enough because addWeight keeps types unique.
        for (final WeightInfo info : mWeightList) {
            if (info.mWeightType == weightType) {
                found = info;
                break;
            }
        }
        return found;
    }

    /**
     * save the weight - handled weight
     * */
    public void saveHandledWeight(final int callWeight,
            final int smsWeight, final int emailWeight) {

        /**
         * Clear the old weight info, and set the new
         * */
        mWeightList.clear();
        // After this call the list holds exactly three entries, one each for types 0, 1 and 2.
        WeightInfo info;

        info = WeightInfo.obtain();
        info.mWeight = callWeight;
        info.mWeightType = 0;
        mWeightList.add(info);

        info = WeightInfo.obtain();
        info.mWeight = smsWeight;
        info.mWeightType = 1;
        mWeightList.add(info);

        info = WeightInfo.obtain();
        info.mWeight = emailWeight;
        info.mWeightType = 2;
        mWeightList.add(info);
    }

    /**
     * check the weight info has valid or not
     * @return true means valid else return false
     * */
    public boolean hasValidWeight() {
        boolean ret = false;
        // An empty list, or a list whose weights are all zero or below, gives false.
        if (mWeightList == null || mWeightList.size() == 0) {
            return ret;
        }
        
        for (WeightInfo info : mWeightList){
            if (info.mWeight > 0) {
                ret = true;
                break;
            }
        }
        return ret;
    }
}
