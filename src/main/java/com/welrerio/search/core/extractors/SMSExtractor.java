/*
 * Turns a stored SMS record into searchable fields in onEnd, after the generic extractor has read
 * its columns. A message flagged as security in the summary table is rejected with
 * ResourceDeleteTagException before anything is added. Otherwise the address column, which may
 * list several comma-separated numbers, is resolved into contact names for the title and into
 * numbers plus names for searchableAddress. The type column then picks sender or receiver and a
 * folder_id. extractSMSAddr rewrites the address fields and nameList, and onEnd reads them right
 * after, so calls on one instance must not overlap.
 */
package com.welrerio.search.core.extractors;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.welrerio.search.adapt.GenericExtractor;
import com.welrerio.search.core.SearchBuiltinTypes;
import com.welrerio.search.core.SearchData;
import com.welrerio.search.core.SearchDataUtil;
import com.welrerio.search.util.BaseSearchException;
import com.welrerio.search.util.DateUtil;
import com.welrerio.search.util.PinYinUtil;
import com.welrerio.search.util.ResourceDeleteTagException;
import com.welrerio.search.util.SearchUtil;
import com.welrerio.search.util.StringUtil;

/**
 * A extractor of sms
 * 
 */
public class SMSExtractor extends GenericExtractor {
    private String _address;
    private String _searchableAddress;
    private PinYinUtil.NameList nameList = new PinYinUtil.NameList();
    
    private static final int SECURITY_SMS = 1 << 0;

    public SMSExtractor(int schemaID) {
        super(schemaID);
    }
    
    /**
     * True only when a summary row with this type, mid and category exists and its category is
     * SECURITY_SMS; onEnd passes type 0 and category SECURITY_SMS, so any found row counts.
     */
    private Boolean isCategory(String resourceID, int category, int MsgType){
        boolean isSecurity = false;
        StringBuilder swhere = new StringBuilder("");
        swhere.append("type = " + MsgType)
              .append(" and mid = " + Uri.parse(resourceID).getLastPathSegment())
              .append(" and category = " + category);

        Cursor cursor = null;
        try {
            cursor = Extractors.currentResolver.query(SearchBuiltinTypes.SUMMARY_CONTENT_URI, new String[] {"category"}, swhere.toString(), null, null);
            if (cursor != null && cursor.moveToFirst()) {
                if (cursor.getInt(0) == SECURITY_SMS) {
                    isSecurity = true;
                } else {
                    isSecurity = false;
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return isSecurity;
    }
    

    @Override
    protected void onEnd(SearchData searchData)  throws BaseSearchException{
        String uri = searchData.getResourceID();
        int security = isCategory(searchData.getResourceID(), SECURITY_SMS, 0) ? SECURITY_SMS : 0;
        if(isSecuritySMS(security)){
            throw new ResourceDeleteTagException(uri);
        } 
        String addressField = "address";
        String address = searchData.getFieldValue(addressField);
        long date = SearchDataUtil.getValueAsLong(searchData, "date");
        
        // Unlike MMS, the date is formatted as stored, without scaling by 1000.
        String time = DateUtil.getStandardTimeNoYear(date);
        searchData.addField("display_date", time, "display_date", true);
        extractSMSAddr(address);
        searchData.addField("title", _address,  "title", true);
        searchData.addField("searchableAddress", _searchableAddress, "content,word_content", true);
        String namePinyin = nameList.getPinyin();
        searchData.addField("addr_pinyin", namePinyin, "content",  true);      
        
        // Compared with Telephony.Sms.MESSAGE_TYPE_INBOX; every other type, including 3, is filed
        // under receiver.
        if (isInboxType(searchData)) {
            searchData.addField("sender", _searchableAddress + "," + namePinyin, "sender",  true);
        } else {
            searchData.addField("receiver", _searchableAddress + "," + namePinyin, "receiver",  true);
        } 
        // type maps 1 to 1, 2 to 3, 3 to 4 and anything else to 2; only type 3 also copies body
        // into draft_body.
        String type = searchData.getFieldValue("type");
        String folder_id;
        if (type.equalsIgnoreCase("1")) {
             folder_id= "1";
        } else if (type.equalsIgnoreCase("2")) {
             folder_id= "3";
        } else if (type.equalsIgnoreCase("3")) {
             folder_id= "4";
             searchData.addField("draft_body", searchData.getFieldValue("body"), "draft_body", true);
        } else {
             folder_id = "2";
        }
        searchData.addField("folder_id", folder_id, "folder_id" , true);
    }

    private boolean isInboxType(SearchData searchData) {
        String type = searchData.getFieldValue("type");
        return type.equals(String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX));
    }
    

    /**
     * Each comma-separated entry is normalized and appended to _searchableAddress. A contact name,
     * when found, is appended to both strings and to nameList; otherwise the number goes into
     * _address. For example, A,B where only A has name N gives _address N,B and _searchableAddress
     * A,N,B. Empty input leaves both strings empty and nameList cleared.
     */
    private void extractSMSAddr(String origNumber) {
        _address = "";
        _searchableAddress = "";
        nameList.cleanPinyin();
        if (StringUtil.isEmpty(origNumber)) {
            return;
        }
        
        ContentResolver currentResolver = Extractors.currentResolver;
        String addrArray[] = origNumber.split(",");
        for (String origAddr: addrArray) {
            String number = SearchUtil.getNormalPhoneNumber(origAddr);
            _searchableAddress += (number + ",");
            String from = SearchUtil.getPersoneByNumber(currentResolver, number);
            if(StringUtil.isNotEmpty(from)){
                _address += from + ",";
                _searchableAddress += (from + ",");
                nameList.add(from);
            } else {
                _address += (number + ","); 
            } 
        }
        if (_address.length() > 0) {
            _address = _address.substring(0, _address.length() - 1);
        }
        if (_searchableAddress.length() > 0) {
            _searchableAddress = _searchableAddress.substring(0, _searchableAddress.length() - 1);
        }
    }

    
    private boolean isSecuritySMS(int security) {
        return (security == SECURITY_SMS);
    }
     
}
