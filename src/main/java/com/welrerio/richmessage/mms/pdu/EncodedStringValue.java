package com.welrerio.richmessage.mms.pdu;

import android.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * An Encoded-string-value of the MMS encapsulation: text bytes with the MIBenum of their
 * character set (subject, addresses, response texts).
 */
public class EncodedStringValue implements Cloneable {
    private static final String TAG = "EncodedStringValue";

    private int mCharacterSet;
    private byte[] mData;

    public EncodedStringValue(int charset, byte[] data) {
        if (data == null) {
            throw new NullPointerException("EncodedStringValue: text is null");
        }
        mCharacterSet = charset;
        mData = data.clone();
    }

    /** Bytes of the default charset, UTF-8. */
    public EncodedStringValue(byte[] data) {
        this(CharacterSets.DEFAULT_CHARSET, data);
    }

    public EncodedStringValue(String data) {
        try {
            mData = data.getBytes(CharacterSets.DEFAULT_CHARSET_NAME);
        } catch (UnsupportedEncodingException e) {
            mData = data.getBytes();
        }
        mCharacterSet = CharacterSets.DEFAULT_CHARSET;
    }

    public int getCharacterSet() {
        return mCharacterSet;
    }

    public void setCharacterSet(int charset) {
        mCharacterSet = charset;
    }

    public byte[] getTextString() {
        return mData.clone();
    }

    public void setTextString(byte[] textString) {
        mData = textString.clone();
    }

    /** The text decoded with its charset; an unknown charset falls back to ISO-8859-1. */
    public String getString() {
        if (mCharacterSet == CharacterSets.ANY_CHARSET) {
            return new String(mData);
        }
        try {
            return new String(mData, CharacterSets.getMimeName(mCharacterSet));
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, "Unsupported charset " + mCharacterSet + ", read as iso-8859-1");
            try {
                return new String(mData, "iso-8859-1");
            } catch (UnsupportedEncodingException e2) {
                return new String(mData);
            }
        }
    }

    @Override
    public EncodedStringValue clone() {
        return new EncodedStringValue(mCharacterSet, mData);
    }

    @Override
    public String toString() {
        return getString();
    }
}
