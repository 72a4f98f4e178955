package com.welrerio.syncml.ds.imp.common;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.welrerio.contacts_plus.R;

/**
 * Text helpers of the sync screens.
 */
public class Util {

    /**
     * "never" for 0, "today"/"yesterday" with the time, else the date and time.
     */
    public static String getTimeStr(long timeMillis, Context context) {
        if (timeMillis <= 0) {
            return context.getString(R.string.last_sync_none);
        }
        String time = DateFormat.getTimeFormat(context).format(timeMillis);
        if (DateUtils.isToday(timeMillis)) {
            return context.getString(R.string.last_sync_today, time);
        }
        if (DateUtils.isToday(timeMillis + DateUtils.DAY_IN_MILLIS)) {
            return context.getString(R.string.last_sync_yesterday, time);
        }
        return DateFormat.getDateFormat(context).format(timeMillis) + " " + time;
    }
}
