/*
 * Holds a region's text as a decoded string with its charset number. Raw bytes passed to the
 * constructor are decoded at once, while a DrmWrapper source is decoded lazily on the first
 * getText call. Size is the byte length of the current string, and setText and handleEvent report
 * changes through notifyModelChanged.
 */
package com.welrerio.richmessage.model;

import android.content.Context;
import android.util.Log;

import com.welrerio.richmessage.android.drm.mobile1.DrmException;
import com.welrerio.richmessage.drm.DrmWrapper;
import com.welrerio.richmessage.mms.pdu.CharacterSets;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.events.Event;

public class TextModel extends RegionMediaModel {
    private static final String TAG = "TextModel";

    protected String mText;
    private int mCharset;

    public TextModel(Context context, String contentType, String src, RegionModel region) {
        this(context, contentType, src, CharacterSets.UTF_8, new byte[0], region);
    }

    public TextModel(Context context, String contentType, String src,
            int charset, byte[] data, RegionModel region) {
        super(context, "text", contentType, src, data != null ? data : new byte[0], region);
        // A zero charset means none was given and becomes UTF_8 before extractTextFromData reads
        // it. The first constructor passes empty data, so mText is "" and mSize is 0.
        mCharset = charset == 0 ? CharacterSets.UTF_8 : charset;

        mText = extractTextFromData(data);
        if (mText != null) {
            // mSize counts bytes in the platform default charset, not in mCharset.
            mSize = mText.getBytes().length;
        }
    }

    private String extractTextFromData(byte[] data) {
        String str;
        if (data != null) {
            try{
                if(mCharset == 0) {
                    str = new String(data);
                } else {
                   String mimeName = CharacterSets.getMimeName(mCharset);
                   str = new String(data, mimeName);
                }
            } catch (UnsupportedEncodingException e) {
                // Falls back to the platform default charset instead of failing when CharacterSets
                // names an encoding Java does not support.
                Log.e(TAG, "Unsupported encoding: " + mCharset, e);
                str = new String(data);
            }
        } else {
            str = null;
        }

        return str;
    }

    public TextModel(Context context, String contentType, String src,
            int charset, DrmWrapper wrapper, RegionModel region) throws IOException{
        super(context, "text", contentType, src, wrapper, region);
        // Zero becomes 4 here; mText stays null so getText decodes the wrapped data on first use.
        mCharset = charset == 0 ? 4 : charset;
    }

    /**
     * Get the text itself.
     *
     * @return the text
     */
    public String getText() {
        // Decoding happens once and later calls return the cached string; on a DrmException the
        // exception message becomes the text.
        if (mText == null) {
            try {
                mText = extractTextFromData(getData());
            } catch (DrmException e) {
                Log.e(TAG, e.getMessage(), e);
                mText = e.getMessage();
            }
        }

        return mText;
    }

    /**
     * Modify the text.
     *
     * @param text The text to be set
     */
    public void setText(String text) {
        mText = text;
        if (mText != null) {
            // A null text leaves the previous mSize in place.
            mSize = mText.getBytes().length;
        }
        notifyModelChanged(true);
    }

    /**
     * Get the charset of text.
     *
     * @return the charset
     */
    public int getCharset() {
        return mCharset;
    }

    @Override
    public void handleEvent(Event evt) {
        if (evt.getType().equals("SmilMediaStart")) {
            mVisible = true;
        } else {
            // Any event other than SmilMediaStart hides the text unless mFill is 1.
            if(mFill != 1) {
                mVisible = false;
            }
        }
        notifyModelChanged(false);
    }

}
