/*
 * Turns a stored MMS record into searchable fields in onEnd, after the generic extractor has read
 * its columns. A message flagged as security in the summary table is rejected with
 * ResourceDeleteTagException before any field is added. Otherwise onEnd adds display and
 * millisecond dates. It joins the text/plain parts of the message's part table into a capped body,
 * resolves the addr table into contact names and normalized numbers, decodes the subject and maps
 * msg_box to a folder_id. extractMMSAddr writes _address, _searchableAddress and nameList, and
 * onEnd reads them right after, so calls on one instance must not overlap.
 */
package com.welrerio.search.core.extractors;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import com.welrerio.search.adapt.GenericExtractor;
import com.welrerio.search.core.SearchBuiltinMimes;
import com.welrerio.search.core.SearchBuiltinTypes;
import com.welrerio.search.core.SearchData;
import com.welrerio.search.core.SearchDataUtil;
import com.welrerio.search.util.BaseSearchException;
import com.welrerio.search.util.DateUtil;
import com.welrerio.search.util.EncodedStringValue;
import com.welrerio.search.util.LoggerFactory;
import com.welrerio.search.util.PinYinUtil;
import com.welrerio.search.util.ResourceDeleteTagException;
import com.welrerio.search.util.SearchUtil;
import com.welrerio.search.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * A extractor of mms
 * 
 */

public class MMSExtractor extends GenericExtractor {
    private static final String ADDRESS = "addr";
    private static final String ADDRESS_PINYIN = "addr_pinyin";
    /**
     * Comma-joined display addresses: the contact name when one is found, or else the normalized
     * number.
     */
    private String _address;
    /**
     * Comma-joined normalized numbers only; the sender or receiver field appends the names' pinyin
     * to it.
     */
    private String _searchableAddress;
    private PinYinUtil.NameList nameList = new PinYinUtil.NameList();
    private static final String SUBJECT = "sub";
    
    private static final int SECURITY_MMS = 1 << 0;

    public MMSExtractor(int schemaID) {
        super(schemaID);
    }
    
    /**
     * Finds the summary row whose type, mid (the last path segment of resourceID) and category
     * match, and returns true only if its category equals SECURITY_MMS; no row gives false.
     * Because the filter pins category, onEnd's category 1 makes any found row count.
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
                if (cursor.getInt(0) == SECURITY_MMS) {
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
    protected void onEnd(SearchData searchData) throws BaseSearchException{
        String resourceID = searchData.getResourceID();
        int security = isCategory(resourceID, 1, 1) ? SECURITY_MMS : 0;
        if(isSecurityMMS(security)){
            throw new ResourceDeleteTagException(resourceID);
        }
        long date = SearchDataUtil.getValueAsLong(searchData, "date");
        // Both date fields use the scaled value, so a stored 5 becomes 5000.
        String time = DateUtil.getStandardTimeNoYear(reCalMMSDate(date));
        searchData.addField("display_date", time, "display_date", true);
        searchData.addField("date", String.valueOf(reCalMMSDate(date)), "time", true);
        
        Uri uri = Uri.parse(searchData.getResourceID());
       
        String body = StringUtil.joinString(",",extractMMSBody(Uri.withAppendedPath(uri, "part")));
        // The size setting is multiplied by 1024 and compared with the body's character count, so
        // a setting of 2 keeps at most 2048 characters.
        int maxSize = SearchUtil.getIndexSizeSetting(SearchBuiltinMimes.MMS.description) * 1024; 
        if (body.length() > maxSize) {
            body = body.substring(0, maxSize);
        }
        
        // Needed before the address pass, because it picks which addr rows are read and whether
        // sender or receiver is filled.
        boolean mmsFolder = isInboxType(searchData);
        
        extractMMSAddr(Uri.withAppendedPath(uri, "addr"), mmsFolder);
        String subject = getSubject(searchData);
        searchData.addField(ADDRESS, _address,  "content,word_content,title,name");
        searchData.addField(SUBJECT, subject, "content,word_content,highlight,subject");
        searchData.addField("body", body, "word_content,default_highlight");
        searchData.addField("searchableAddress", _searchableAddress, "content,word_content,address");
        String namePinyin = nameList.getPinyin();
        searchData.addField(ADDRESS_PINYIN, namePinyin, "content");
        if(mmsFolder){
            searchData.addField("sender", _searchableAddress + "," + namePinyin, "sender");
        } else {
            searchData.addField("receiver", _searchableAddress + "," + namePinyin, "receiver");
        }    
       
        // msg_box maps 1 to 1, 2 to 3, 3 to 4, and anything else to 2.
        String type = searchData.getFieldValue("msg_box");
        String folder_id;
        if (type.equalsIgnoreCase("1")) {
             folder_id = "1";
        } else if (type.equalsIgnoreCase("2")) {
             folder_id = "3";
        } else if (type.equalsIgnoreCase("3")) {
             folder_id = "4";
        } else {
             folder_id = "2";
        }
        searchData.addField("folder_id", folder_id, "folder_id" , true);     
    }

    private boolean isInboxType(SearchData searchData) {
        String type = searchData.getFieldValue("msg_box");
        return type.equals(String.valueOf(Telephony.Mms.MESSAGE_BOX_INBOX));
    }
    
    /**
     * Treats each char as one raw byte by encoding to ISO-8859-1, then lets EncodedStringValue
     * decode those bytes with the given charset code. If that encoding is unsupported, the error
     * is logged and the input is returned unchanged.
     */
    public static String convertString(int charset,String str){
        try {
            byte[] temp = str.getBytes("iso-8859-1");
            EncodedStringValue result = new EncodedStringValue(charset, temp);
             str = result.getString();
        } catch (UnsupportedEncodingException e) {
            LoggerFactory.logger.error(MMSExtractor.class, e);
        }
        return str;
    }
    
    /**
     * Returns the "sub" value, decoded with sub_cs when that is neither "null" nor empty. Such a
     * sub_cs must be numeric, or NumberFormatException is thrown.
     */
    private String getSubject(SearchData searchData) {
        String subject = searchData.getFieldValue("sub");
        if(subject != null){
            String charsetString = searchData.getFieldValue("sub_cs");
            if(!("null".equals(charsetString))&&!TextUtils.isEmpty(charsetString)){
                subject = convertString(Integer.parseInt(charsetString), subject);
            }
        }
        return subject;
    }

    /**
     * Keeps the text column of every part row whose ct is text/plain, ignoring case, and skips
     * other parts. Any exception is printed and the texts gathered so far are returned, so a
     * failed read gives a shorter or empty body instead of an error.
     */
    private List<String> extractMMSBody(Uri url) {
        ArrayList<String> bodies = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = Extractors.currentResolver.query(url, null, null, null, null);
            while (cursor.moveToNext()) {
                String contentType = SearchUtil.getColumnAsString(cursor, "ct");

                if (contentType.equalsIgnoreCase("text/plain")) {
                    String text = SearchUtil.getColumnAsString(cursor, "text");
                    if (text != null) {
                        bodies.add(new String(text));
                    }
                } 
            }
        } catch (Exception e) {
            e.printStackTrace();
            return bodies;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bodies;
    }

    /**
     * Inbox messages read the addr rows of the from type; other messages read every row of a
     * different type. For numbers A and B where only A has contact name N, _address becomes N,B,
     * _searchableAddress becomes A,B and nameList holds N.
     */
    private void extractMMSAddr(Uri url , boolean isInbox) {
        Cursor cursor = null;
        _address = "";
        _searchableAddress = "";
        nameList.cleanPinyin();
        String condition = "=";
        if(!isInbox){
            condition = "!=";
        }
        // 137 is the PDU "from" address type
        String selection = "type" + condition + "'137'";
        try {
            ContentResolver currentResolver = Extractors.currentResolver;
            cursor = currentResolver.query(url, null, selection, null, null);
            
            while (cursor.moveToNext()) {
                String toAddress = SearchUtil.getColumnAsString(cursor, "address");
                String number = SearchUtil.getNormalPhoneNumber(toAddress);
                _searchableAddress += (number + ",");
                String from = SearchUtil.getPersoneByNumber(currentResolver, number);
                if(!StringUtil.isEmpty(from)){
                    _address += (from + ",");
                    nameList.add(from);
                } else {
                    _address += (number + ","); 
                }
            }
            // Drops the trailing comma; when no rows match, both strings stay empty.
            if (_address.length() > 0) {
                _address = _address.substring(0, _address.length() - 1);
            }
            if (_searchableAddress.length() > 0) {
                _searchableAddress = _searchableAddress.substring(0, _searchableAddress.length() - 1);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Treats the stored date as seconds and returns milliseconds.
     */
    private long reCalMMSDate(long date) {
        return date * 1000;
    }

    private boolean isSecurityMMS(int security) {
        return (security == SECURITY_MMS);
    }
}
