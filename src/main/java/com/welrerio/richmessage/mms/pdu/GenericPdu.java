package com.welrerio.richmessage.mms.pdu;

/** An MMS PDU: its header fields, of which the message type says which PDU it is. */
public class GenericPdu {
    PduHeaders mPduHeaders;

    public GenericPdu() {
        mPduHeaders = new PduHeaders();
    }

    GenericPdu(PduHeaders headers) {
        mPduHeaders = headers;
    }

    public PduHeaders getPduHeaders() {
        return mPduHeaders;
    }

    public int getMessageType() {
        return mPduHeaders.getOctet(PduHeaders.MESSAGE_TYPE);
    }

    public void setMessageType(int value) {
        mPduHeaders.setOctet(value, PduHeaders.MESSAGE_TYPE);
    }

    public int getMmsVersion() {
        return mPduHeaders.getOctet(PduHeaders.MMS_VERSION);
    }

    public void setMmsVersion(int value) {
        mPduHeaders.setOctet(value, PduHeaders.MMS_VERSION);
    }

    public EncodedStringValue getFrom() {
        return mPduHeaders.getEncodedStringValue(PduHeaders.FROM);
    }

    public void setFrom(EncodedStringValue value) {
        mPduHeaders.setEncodedStringValue(value, PduHeaders.FROM);
    }
}
