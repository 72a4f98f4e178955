/*
 * Carries one weight record and turns it into ContentValues in one of two column layouts, chosen
 * by mSource.
 */
package com.welrerio.qsc.service;

import android.content.ContentValues;

public class WeightInfo {
    
    /**
     * Event kinds; WService maps "calls", "sms" and "pdu" to CALL_TYPE, SMS_TYPE and MMS_TYPE.
     */
    public static final int CALL_TYPE = 0x00;
    public static final int SMS_TYPE  = 0X01;
    public static final int EMAIL_TYPE = 0x02;
    public static final int MMS_TYPE  = 0x03;
    public static final int ALL_TYPE  = 0xFF;
    
    public static final int SOURCE_RAW_WEIGHT = 0x00;
    public static final int SOURCE_WEIGHT = 0x01;
    
    public int mContactTimes ;  
    public Long mLastContactTime ; 
    public int mWeight ; 
    public int mWeightType;
    /**
     * Holds the person id as a Long for SOURCE_RAW_WEIGHT and the name digest as a String for
     * SOURCE_WEIGHT. Any other type makes buildContentValues throw ClassCastException.
     */
    public Object mData ;
    public Long mID ;
    public String mName ; 
    /**
     * Defaults to 0, which is SOURCE_RAW_WEIGHT.
     */
    public int mSource ;

    public WeightInfo()
    {
    }
    
    public static WeightInfo obtain()
    {
        return new WeightInfo() ; 
    }

    public void dump() {
    }
    
    /**
     * Both layouts share contact_times, last_contacted_time, weight, type and name; only the key
     * column differs. Any mSource outside the two sources returns null.
     */
    public ContentValues buildContentValues()
    {
        ContentValues result = null ; 
        switch(mSource)
        {
            case SOURCE_WEIGHT:
            case SOURCE_RAW_WEIGHT:
                result = new ContentValues();
                if(mSource == SOURCE_RAW_WEIGHT)
                {
                    result.put("contact_times",mContactTimes) ; 
                    result.put("last_contacted_time", mLastContactTime) ; 
                    result.put("weight",mWeight); 
                    result.put("type",mWeightType) ;
                    result.put("person_id",(Long)mData) ;   
                    result.put("name", mName) ; 
                }else
                {
                    result.put("contact_times",mContactTimes) ; 
                    result.put("last_contacted_time", mLastContactTime) ; 
                    result.put("weight",mWeight); 
                    result.put("type",mWeightType) ;
                    result.put("name_digest",(String)mData) ;   
                    result.put("name", mName) ; 
                }
                
                break ; 
        }
        
        return result ; 
    }
}
