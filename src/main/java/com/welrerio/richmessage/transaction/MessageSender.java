package com.welrerio.richmessage.transaction;

import com.welrerio.richmessage.mms.MmsException;

/**
 * Sends a message through a transport specific to the implementation.
 */
public interface MessageSender {
    public static final String RECIPIENTS_SEPARATOR = ";";

    /**
     * Send the message using the transport protocol specific to this
     * MessageSender.
     *
     * @return true if the message was successfully sent.
     * @throws MmsException
     */
    public boolean sendMessage(long token) throws MmsException;

    /**
     * @return True if radio will turn off when sending message.
     */
    public boolean isRadioOff();

}
