package com.welrerio.richmessage.mms.pdu;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The header fields of one MMS PDU, keyed by their field code (the well-known short-integer of
 * the MMS encapsulation, high bit set). Each field keeps the value form its code calls for: an
 * octet, a long, a text string, an encoded string or a list of encoded strings.
 */
public class PduHeaders {
    /* Header field codes. */
    public static final int BCC                             = 0x81;
    public static final int CC                              = 0x82;
    public static final int CONTENT_LOCATION                = 0x83;
    public static final int CONTENT_TYPE                    = 0x84;
    public static final int DATE                            = 0x85;
    public static final int DELIVERY_REPORT                 = 0x86;
    public static final int DELIVERY_TIME                   = 0x87;
    public static final int EXPIRY                          = 0x88;
    public static final int FROM                            = 0x89;
    public static final int MESSAGE_CLASS                   = 0x8A;
    public static final int MESSAGE_ID                      = 0x8B;
    public static final int MESSAGE_TYPE                    = 0x8C;
    public static final int MMS_VERSION                     = 0x8D;
    public static final int MESSAGE_SIZE                    = 0x8E;
    public static final int PRIORITY                        = 0x8F;
    public static final int READ_REPORT                     = 0x90;
    public static final int REPORT_ALLOWED                  = 0x91;
    public static final int RESPONSE_STATUS                 = 0x92;
    public static final int RESPONSE_TEXT                   = 0x93;
    public static final int SENDER_VISIBILITY               = 0x94;
    public static final int STATUS                          = 0x95;
    public static final int SUBJECT                         = 0x96;
    public static final int TO                              = 0x97;
    public static final int TRANSACTION_ID                  = 0x98;
    public static final int RETRIEVE_STATUS                 = 0x99;
    public static final int RETRIEVE_TEXT                   = 0x9A;
    public static final int READ_STATUS                     = 0x9B;
    public static final int REPLY_CHARGING                  = 0x9C;
    public static final int REPLY_CHARGING_DEADLINE         = 0x9D;
    public static final int REPLY_CHARGING_ID               = 0x9E;
    public static final int REPLY_CHARGING_SIZE             = 0x9F;
    public static final int PREVIOUSLY_SENT_BY              = 0xA0;
    public static final int PREVIOUSLY_SENT_DATE            = 0xA1;
    public static final int STORE                           = 0xA2;
    public static final int MM_STATE                        = 0xA3;
    public static final int MM_FLAGS                        = 0xA4;
    public static final int STORE_STATUS                    = 0xA5;
    public static final int STORE_STATUS_TEXT               = 0xA6;
    public static final int STORED                          = 0xA7;
    public static final int ATTRIBUTES                      = 0xA8;
    public static final int TOTALS                          = 0xA9;
    public static final int MBOX_TOTALS                     = 0xAA;
    public static final int QUOTAS                          = 0xAB;
    public static final int MBOX_QUOTAS                     = 0xAC;
    public static final int MESSAGE_COUNT                   = 0xAD;
    public static final int CONTENT                         = 0xAE;
    public static final int START                           = 0xAF;
    public static final int ADDITIONAL_HEADERS              = 0xB0;
    public static final int DISTRIBUTION_INDICATOR          = 0xB1;
    public static final int ELEMENT_DESCRIPTOR              = 0xB2;
    public static final int LIMIT                           = 0xB3;
    public static final int RECOMMENDED_RETRIEVAL_MODE      = 0xB4;
    public static final int RECOMMENDED_RETRIEVAL_MODE_TEXT = 0xB5;
    public static final int STATUS_TEXT                     = 0xB6;
    public static final int APPLIC_ID                       = 0xB7;
    public static final int REPLY_APPLIC_ID                 = 0xB8;
    public static final int AUX_APPLIC_ID                   = 0xB9;
    public static final int CONTENT_CLASS                   = 0xBA;
    public static final int DRM_CONTENT                     = 0xBB;
    public static final int ADAPTATION_ALLOWED              = 0xBC;
    public static final int REPLACE_ID                      = 0xBD;
    public static final int CANCEL_ID                       = 0xBE;
    public static final int CANCEL_STATUS                   = 0xBF;

    /* X-Mms-Message-Type values. */
    public static final int MESSAGE_TYPE_SEND_REQ           = 0x80;
    public static final int MESSAGE_TYPE_SEND_CONF          = 0x81;
    public static final int MESSAGE_TYPE_NOTIFICATION_IND   = 0x82;
    public static final int MESSAGE_TYPE_NOTIFYRESP_IND     = 0x83;
    public static final int MESSAGE_TYPE_RETRIEVE_CONF      = 0x84;
    public static final int MESSAGE_TYPE_ACKNOWLEDGE_IND    = 0x85;
    public static final int MESSAGE_TYPE_DELIVERY_IND       = 0x86;
    public static final int MESSAGE_TYPE_READ_REC_IND       = 0x87;
    public static final int MESSAGE_TYPE_READ_ORIG_IND      = 0x88;

    /* Yes/No values (delivery report, read report, report allowed ...). */
    public static final int VALUE_YES                       = 0x80;
    public static final int VALUE_NO                        = 0x81;

    /* X-Mms-Priority values. */
    public static final int PRIORITY_LOW                    = 0x80;
    public static final int PRIORITY_NORMAL                 = 0x81;
    public static final int PRIORITY_HIGH                   = 0x82;

    /* X-Mms-Read-Status values. */
    public static final int READ_STATUS_READ                = 0x80;
    public static final int READ_STATUS__DELETED_WITHOUT_BEING_READ = 0x81;

    /* X-Mms-Status values. */
    public static final int STATUS_EXPIRED                  = 0x80;
    public static final int STATUS_RETRIEVED                = 0x81;
    public static final int STATUS_REJECTED                 = 0x82;
    public static final int STATUS_DEFERRED                 = 0x83;
    public static final int STATUS_UNRECOGNIZED             = 0x84;

    /* X-Mms-Response-Status and X-Mms-Retrieve-Status: Ok. */
    public static final int RESPONSE_STATUS_OK              = 0x80;
    public static final int RETRIEVE_STATUS_OK              = 0x80;

    /* Message class identifiers, as the text the class codes 128-131 stand for. */
    public static final String MESSAGE_CLASS_PERSONAL_STR      = "personal";
    public static final String MESSAGE_CLASS_ADVERTISEMENT_STR = "advertisement";
    public static final String MESSAGE_CLASS_INFORMATIONAL_STR = "informational";
    public static final String MESSAGE_CLASS_AUTO_STR          = "auto";
    static final String[] MESSAGE_CLASSES = { MESSAGE_CLASS_PERSONAL_STR,
            MESSAGE_CLASS_ADVERTISEMENT_STR, MESSAGE_CLASS_INFORMATIONAL_STR,
            MESSAGE_CLASS_AUTO_STR };

    /* From: the sender asks the relay to insert its address. */
    public static final String FROM_INSERT_ADDRESS_TOKEN_STR = "insert-address-token";

    /* MMS version 1.2 (major 1 in the upper three bits, minor 2 in the lower four). */
    public static final int MMS_VERSION_1_2                 = (1 << 4) | 2;
    public static final int CURRENT_MMS_VERSION             = MMS_VERSION_1_2;

    /* The value form of a field. */
    static final int KIND_UNKNOWN  = 0;
    static final int KIND_OCTET    = 1;
    static final int KIND_SHORT    = 2;  // short-integer: MMS version
    static final int KIND_LONG     = 3;  // long-integer: dates, sizes
    static final int KIND_INTEGER  = 4;  // integer-value: counts
    static final int KIND_TEXT     = 5;  // text-string
    static final int KIND_ENCODED  = 6;  // encoded-string-value
    static final int KIND_ADDRESS  = 7;  // list of encoded-string-values
    static final int KIND_FROM     = 8;  // value-length, address or insert-address token
    static final int KIND_TIME     = 9;  // value-length, absolute or relative token, long-integer
    static final int KIND_CLASS    = 10; // class identifier or token text
    static final int KIND_TYPE     = 11; // content-type value

    static int kindOf(int field) {
        switch (field) {
        case MESSAGE_TYPE: case DELIVERY_REPORT: case PRIORITY: case READ_REPORT:
        case REPORT_ALLOWED: case RESPONSE_STATUS: case SENDER_VISIBILITY: case STATUS:
        case RETRIEVE_STATUS: case READ_STATUS: case REPLY_CHARGING: case STORE:
        case MM_STATE: case STORE_STATUS: case STORED: case TOTALS: case QUOTAS:
        case DISTRIBUTION_INDICATOR: case RECOMMENDED_RETRIEVAL_MODE: case CONTENT_CLASS:
        case DRM_CONTENT: case ADAPTATION_ALLOWED: case CANCEL_STATUS:
            return KIND_OCTET;
        case MMS_VERSION:
            return KIND_SHORT;
        case DATE: case MESSAGE_SIZE: case REPLY_CHARGING_SIZE:
            return KIND_LONG;
        case MESSAGE_COUNT: case START: case LIMIT:
            return KIND_INTEGER;
        case TRANSACTION_ID: case MESSAGE_ID: case CONTENT_LOCATION: case REPLY_CHARGING_ID:
        case APPLIC_ID: case REPLY_APPLIC_ID: case AUX_APPLIC_ID: case REPLACE_ID:
        case CANCEL_ID:
            return KIND_TEXT;
        case SUBJECT: case RESPONSE_TEXT: case RETRIEVE_TEXT: case STATUS_TEXT:
        case STORE_STATUS_TEXT: case RECOMMENDED_RETRIEVAL_MODE_TEXT:
            return KIND_ENCODED;
        case TO: case CC: case BCC:
            return KIND_ADDRESS;
        case FROM:
            return KIND_FROM;
        case EXPIRY: case DELIVERY_TIME: case REPLY_CHARGING_DEADLINE:
            return KIND_TIME;
        case MESSAGE_CLASS:
            return KIND_CLASS;
        case CONTENT_TYPE:
            return KIND_TYPE;
        default:
            return KIND_UNKNOWN;
        }
    }

    private final HashMap<Integer, Object> mHeaderMap = new HashMap<Integer, Object>();

    public PduHeaders() {
    }

    /** The field codes set, in no order. */
    public Integer[] getFields() {
        return mHeaderMap.keySet().toArray(new Integer[mHeaderMap.size()]);
    }

    public boolean has(int field) {
        return mHeaderMap.containsKey(field);
    }

    /** An octet field, or 0 if unset. */
    public int getOctet(int field) {
        Integer v = (Integer) mHeaderMap.get(field);
        return v == null ? 0 : v;
    }

    public void setOctet(int value, int field) {
        mHeaderMap.put(field, value);
    }

    /** A text field, or null if unset. */
    public byte[] getTextString(int field) {
        return (byte[]) mHeaderMap.get(field);
    }

    public void setTextString(byte[] value, int field) {
        if (value == null) {
            mHeaderMap.remove(field);
        } else {
            mHeaderMap.put(field, value);
        }
    }

    public EncodedStringValue getEncodedStringValue(int field) {
        return (EncodedStringValue) mHeaderMap.get(field);
    }

    public void setEncodedStringValue(EncodedStringValue value, int field) {
        if (value == null) {
            mHeaderMap.remove(field);
        } else {
            mHeaderMap.put(field, value);
        }
    }

    /** An address list (To, Cc, Bcc), or null if unset. */
    @SuppressWarnings("unchecked")
    public EncodedStringValue[] getEncodedStringValues(int field) {
        ArrayList<EncodedStringValue> list = (ArrayList<EncodedStringValue>) mHeaderMap.get(field);
        return list == null ? null : list.toArray(new EncodedStringValue[list.size()]);
    }

    public void setEncodedStringValues(EncodedStringValue[] value, int field) {
        mHeaderMap.remove(field);
        if (value != null) {
            for (EncodedStringValue v : value) {
                appendEncodedStringValue(v, field);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void appendEncodedStringValue(EncodedStringValue value, int field) {
        ArrayList<EncodedStringValue> list = (ArrayList<EncodedStringValue>) mHeaderMap.get(field);
        if (list == null) {
            list = new ArrayList<EncodedStringValue>();
            mHeaderMap.put(field, list);
        }
        list.add(value);
    }

    /** A long field, or -1 if unset. */
    public long getLongInteger(int field) {
        Long v = (Long) mHeaderMap.get(field);
        return v == null ? -1 : v;
    }

    public void setLongInteger(long value, int field) {
        mHeaderMap.put(field, value);
    }
}
