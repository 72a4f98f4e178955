package com.welrerio.search.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    private DateUtil() {
    }

    /**
     * Month, day and time of day, e.g. "05-15 09:30".
     */
    public static String getStandardTimeNoYear(long ms) {
        return new SimpleDateFormat("MM-dd HH:mm").format(new Date(ms));
    }
}
