package com.welrerio.richmessage.mms.pdu;

/** m-read-rec-ind: this device's read report of a message it received. */
public class ReadRecInd extends GenericPdu {
    public ReadRecInd() {
        super();
        setMessageType(PduHeaders.MESSAGE_TYPE_READ_REC_IND);
        setMmsVersion(PduHeaders.CURRENT_MMS_VERSION);
    }

    ReadRecInd(PduHeaders headers) {
        super(headers);
    }

    public long getDate() {
        return mPduHeaders.getLongInteger(PduHeaders.DATE);
    }

    public void setDate(long value) {
        mPduHeaders.setLongInteger(value, PduHeaders.DATE);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_ID);
    }

    public void setMessageId(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.MESSAGE_ID);
    }

    /** 128 read, 129 deleted without being read. */
    public int getReadStatus() {
        return mPduHeaders.getOctet(PduHeaders.READ_STATUS);
    }

    public void setReadStatus(int value) {
        mPduHeaders.setOctet(value, PduHeaders.READ_STATUS);
    }

    public EncodedStringValue[] getTo() {
        return mPduHeaders.getEncodedStringValues(PduHeaders.TO);
    }

    public void setTo(EncodedStringValue[] value) {
        mPduHeaders.setEncodedStringValues(value, PduHeaders.TO);
    }
}
