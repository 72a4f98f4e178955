package com.welrerio.scimitar.blockerfilter;

import android.util.Log;

/**
 * Every message goes out under the single tag "Scimitar"; the caller's sub_tag is placed inside
 * the message text.
 */
public final class ScimitarLog {

    /**
     * Compile-time constants; code inside an if on a false constant is dropped by the compiler.
     */
    public static final boolean LOG_START_STOP =  false;
    public static final boolean DBG = false;
    public static final String APP_TAG ="Scimitar";

    private ScimitarLog() {}

    /**
     * For example, sub_tag "Filter" and msg "start" give "------>Filter - start".
     */
    private static String formatMsg(String sub_tag, String msg) {
        StringBuilder sb = new StringBuilder();
        sb.append("------>").append(sub_tag).append(" - ").append(msg);
        return sb.toString();
    }

    /**
     * Send a {@link Log#ERROR} log message.
     * @param msg the message you would like logged.
     */
    public static void e(String sub_tag, String msg){
        Log.e(APP_TAG, formatMsg(sub_tag, msg));
    }

    /**
     * Send a {@link Log#ERROR} log message.
     * @param msg the message you would like logged.
     * @param tr an exception to log
     */
    public static void e(String sub_tag, String msg, Throwable tr){
        Log.e(APP_TAG, formatMsg(sub_tag, msg), tr);
    }

    /**
     * Send a {@link Log#WARN} log message.
     * @param msg the message you would like logged.
     */
    public static void w(String sub_tag, String msg){
        Log.w(APP_TAG, formatMsg(sub_tag, msg));
    }

    /**
     * Send a {@link Log#WARN} log message.
     * @param msg the message you would like logged.
     * @param tr an exception to log
     */
    public static void w(String sub_tag, String msg, Throwable tr){
        Log.w(APP_TAG, formatMsg(sub_tag, msg), tr);
    }

    /**
     * Send a {@link Log#INFO} log message.
     * @param msg the message you would like logged.
     */
    public static void i(String sub_tag, String msg){
        Log.i(APP_TAG, formatMsg(sub_tag, msg));
    }

    /**
     * Send a {@link Log#INFO} log message.
     * @param msg the message you would like logged.
     * @param tr an exception to log
     */
    public static void i(String sub_tag, String msg, Throwable tr){
        Log.i(APP_TAG, formatMsg(sub_tag, msg), tr);
    }

    /**
     * Send a {@link Log#DEBUG} log message.
     * @param msg the message you would like logged.
     */
    public static void d(String sub_tag, String msg){
        Log.d(APP_TAG, formatMsg(sub_tag, msg));
    }

    /**
     * Send a {@link Log#DEBUG} log message.
     * @param msg the message you would like logged.
     * @param tr an exception to log
     */
    public static void d(String sub_tag, String msg, Throwable tr){
        Log.d(APP_TAG, formatMsg(sub_tag, msg), tr);
    }

    /**
     * Send a {@link Log#VERBOSE} log message.
     * @param msg the message you would like logged.
     */
    public static void v(String sub_tag, String msg){
        Log.v(APP_TAG, formatMsg(sub_tag, msg));
    }

    /**
     * Send a {@link Log#VERBOSE} log message.
     * @param msg the message you would like logged.
     * @param tr an exception to log
     */
    public static void v(String sub_tag, String msg, Throwable tr){
        Log.v(APP_TAG, formatMsg(sub_tag, msg), tr);
    }
}
