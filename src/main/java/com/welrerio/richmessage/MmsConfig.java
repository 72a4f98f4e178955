package com.welrerio.richmessage;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

/**
 * MMS limits and switches. {@link #init(Context)} loads them from res/xml/mms_config.xml, whose
 * items are {@code <int name="...">} and {@code <bool name="...">}; a name missing there keeps
 * its default.
 */
public class MmsConfig {
    private static final String TAG = "MmsConfig";

    /** Characters of a message body shown in a list row, by orientation. */
    public static final int MAX_MESSAGE_ITEM_BODY_PORTRAIT = 60;
    public static final int MAX_MESSAGE_ITEM_BODY_LANDSCAPE = 100;

    private static boolean mMmsEnabled = true;
    private static boolean mSmsDeliveryReportsEnabled = true;
    private static boolean mMmsDeliveryReportsEnabled = true;
    private static boolean mMmsReadReportsEnabled = true;
    private static int mMaxMessageSize = 300; // KB
    private static int mMaxImageWidth = 640;
    private static int mMaxImageHeight = 480;
    private static int mRecipientLimit = 20;
    private static int mMaxSubjectLength = 40;
    private static int mMaxXMessageSize = 2 * 1024 * 1024; // bytes
    private static int mMaxVCardCountPerPage = 3;
    private static int mMaxPickContactPhone = 100;
    /** Longest recorded IM clip, in seconds. */
    public static int mMaxXMessageDuraion = 60;

    public static void init(Context context) {
        XmlResourceParser parser = context.getResources().getXml(R.xml.mms_config);
        try {
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                String name = parser.getAttributeValue(null, "name");
                if (name == null || !("int".equals(tag) || "bool".equals(tag))) {
                    continue;
                }
                String text = parser.nextText();
                if ("bool".equals(tag)) {
                    setBool(name, Boolean.parseBoolean(text.trim()));
                } else {
                    try {
                        setInt(name, Integer.parseInt(text.trim()));
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "bad int for " + name + ": " + text);
                    }
                }
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "loadMmsSettings caught ", e);
        } catch (IOException e) {
            Log.e(TAG, "loadMmsSettings caught ", e);
        } finally {
            parser.close();
        }
    }

    private static void setBool(String name, boolean value) {
        if ("enabledMMS".equals(name)) {
            mMmsEnabled = value;
        } else if ("enableSMSDeliveryReports".equals(name)) {
            mSmsDeliveryReportsEnabled = value;
        } else if ("enableMMSDeliveryReports".equals(name)) {
            mMmsDeliveryReportsEnabled = value;
        } else if ("enableMMSReadReports".equals(name)) {
            mMmsReadReportsEnabled = value;
        }
    }

    private static void setInt(String name, int value) {
        if ("maxMessageSize".equals(name)) {
            mMaxMessageSize = value;
        } else if ("maxImageWidth".equals(name)) {
            mMaxImageWidth = value;
        } else if ("maxImageHeight".equals(name)) {
            mMaxImageHeight = value;
        } else if ("recipientLimit".equals(name)) {
            mRecipientLimit = value;
        } else if ("maxSubjectLength".equals(name)) {
            mMaxSubjectLength = value;
        } else if ("maxXMessageSize".equals(name)) {
            mMaxXMessageSize = value;
        } else if ("maxXMessageDuration".equals(name)) {
            mMaxXMessageDuraion = value;
        } else if ("maxVCardCountPerPage".equals(name)) {
            mMaxVCardCountPerPage = value;
        } else if ("maxPickContactPhone".equals(name)) {
            mMaxPickContactPhone = value;
        }
    }

    public static boolean getMmsEnabled() {
        return mMmsEnabled;
    }

    public static boolean getSMSDeliveryReportsEnabled() {
        return mSmsDeliveryReportsEnabled;
    }

    public static boolean getMMSDeliveryReportsEnabled() {
        return mMmsDeliveryReportsEnabled;
    }

    public static boolean getMMSReadReportsEnabled() {
        return mMmsReadReportsEnabled;
    }

    /** In kilobytes. */
    public static int getMaxMessageSize() {
        return mMaxMessageSize;
    }

    public static int getMaxImageWidth() {
        return mMaxImageWidth;
    }

    public static int getMaxImageHeight() {
        return mMaxImageHeight;
    }

    public static int getRecipientLimit() {
        return mRecipientLimit;
    }

    public static int getMaxSubjectLength() {
        return mMaxSubjectLength;
    }

    /** In bytes. */
    public static int getMaxXMessageSize() {
        return mMaxXMessageSize;
    }

    public static int getMaxVCardCountPerPage() {
        return mMaxVCardCountPerPage;
    }

    public static int getMaxPickContactPhone() {
        return mMaxPickContactPhone;
    }
}
