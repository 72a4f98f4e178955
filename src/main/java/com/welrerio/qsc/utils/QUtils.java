/*
 * Small helpers: a short toast from a string resource, a Julian day number in local time, and a
 * SQL selection that matches a column against a list of ids.
 */
package com.welrerio.qsc.utils;

import android.content.Context;
import android.text.format.Time;
import android.widget.Toast;

public final class QUtils {
    public static void showToast(Context context, int strId) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, strId, Toast.LENGTH_SHORT).show();
    }

    public static int getJulianDay(long timeMillis) {
        Time time = new Time();
        time.set(timeMillis);
        // Passing the offset that set() found for the time zone makes the day follow local time,
        // not UTC.
        return Time.getJulianDay(timeMillis, time.gmtoff);
    }

    public static String appendIDS(String columnName, Long[] ids) {
        if (ids == null || ids.length == 0) return null;
        StringBuilder builder = new StringBuilder();

        builder.append(columnName);
        // For example, {3, 7} gives "col IN (3,7 ) " and {3} gives "col = 3"; ids go into the text
        // directly, not as arguments.
        if (ids.length != 1) {
            builder.append(" IN (");
            for (Long id : ids) {
                builder.append(id).append(',');
            }
            // Removes the comma left after the last id.
            builder.setLength(builder.length() - 1);
            builder.append(" ) ");
        } else {
            builder.append(" = ");
            builder.append(ids[0]);
        }
        return builder.toString();
    }
}
