package com.welrerio.richmessage.mms.pdu;

/** m-send-conf: the relay's answer to an m-send-req, with the id it gave the message. */
public class SendConf extends GenericPdu {
    SendConf(PduHeaders headers) {
        super(headers);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_ID);
    }

    /** 128 OK; other values are errors. */
    public int getResponseStatus() {
        return mPduHeaders.getOctet(PduHeaders.RESPONSE_STATUS);
    }

    public byte[] getTransactionId() {
        return mPduHeaders.getTextString(PduHeaders.TRANSACTION_ID);
    }
}
