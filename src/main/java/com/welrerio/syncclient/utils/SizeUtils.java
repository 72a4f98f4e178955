/*
 * Estimates the byte size of a sync item from its stream, name and properties.
 */
package com.welrerio.syncclient.utils;

import com.welrerio.syncclient.QLog;
import com.welrerio.syncclient.task.SyncableItem;

import java.io.IOException;
import java.util.Map;

public class SizeUtils {

    public static int sizeof(SyncableItem si) {

        int ret = 0;
        try {
            // available() counts what can be read without blocking; for the ByteArrayInputStream
            // that TextItem builds it equals the unread data. An IOException leaves this part at
            // zero.
            ret = si.stream() != null ? si.stream().available() : 0;
            QLog.log("SizeUtils", " SyncItem :"+si.name()+" size :"+ret);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ret += si.name() != null ? si.name().getBytes().length : 0;

        if (si.properties() != null && si.properties().size() > 0)
            for (Map.Entry<String, String> s : si.properties().entrySet()) {
                String k = s.getKey();
                String v = s.getValue();

                // Counts chars, not bytes, plus 2 per key; a key "id" with value "42" adds 6.
                ret += k.length() + 2;
                ret += v.length();
            }

        return ret;
    }
}
