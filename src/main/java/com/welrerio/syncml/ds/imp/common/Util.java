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

    /**
     * How long ago a time was: in weeks, days, hours, minutes or seconds, the largest unit that
     * fits; the default text for an unknown (0) or future time.
     */
    public static String getPassTime(long timeMillis, Context context) {
        long passed = System.currentTimeMillis() - timeMillis;
        if (timeMillis <= 0 || passed < 0) {
            return context.getString(R.string.send_default_string);
        }
        long[] units = { DateUtils.WEEK_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.HOUR_IN_MILLIS,
                DateUtils.MINUTE_IN_MILLIS, DateUtils.SECOND_IN_MILLIS };
        int[] texts = { R.string.send_week_string, R.string.send_day_string, R.string.send_hour_string,
                R.string.send_minite_string, R.string.send_second_string };
        for (int i = 0; i < units.length; i++) {
            if (passed >= units[i]) {
                return context.getString(texts[i], passed / units[i]);
            }
        }
        return context.getString(R.string.send_default_string);
    }

    /**
     * Called as a sync begins. The engine here keeps no filter of shown messages between
     * sessions, so there is nothing left to clear.
     */
    public static void clearFilterString() {
    }
}
