package com.welrerio.richmessage.mms.pdu;

/** m-delivery-ind: the relay reports the delivery status of a message sent earlier. */
public class DeliveryInd extends GenericPdu {
    public DeliveryInd() {
        super();
        setMessageType(PduHeaders.MESSAGE_TYPE_DELIVERY_IND);
        setMmsVersion(PduHeaders.CURRENT_MMS_VERSION);
    }

    DeliveryInd(PduHeaders headers) {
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

    /** An X-Mms-Status value (128 expired, 129 retrieved, 130 rejected ...). */
    public int getStatus() {
        return mPduHeaders.getOctet(PduHeaders.STATUS);
    }

    public void setStatus(int value) {
        mPduHeaders.setOctet(value, PduHeaders.STATUS);
    }

    public EncodedStringValue[] getTo() {
        return mPduHeaders.getEncodedStringValues(PduHeaders.TO);
    }

    public void setTo(EncodedStringValue[] value) {
        mPduHeaders.setEncodedStringValues(value, PduHeaders.TO);
    }
}
