package com.welrerio.richmessage.mms.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Keeps a password as the hex MD5 of its text in the app's preferences, and checks one. */
public class MD5Manager {
    private static final String PREFS = "com.welrerio.richmessage_preferences";

    public static String MD5Encrypt(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean MD5Verify(String text, String md5) {
        return text != null && md5 != null && MD5Encrypt(text).equals(md5);
    }

    public static String getMD5(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void saveMD5(Context context, String key, String md5) {
        prefs(context).edit().putString(key, md5).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
