/*
 * Orders search-result rows held as ContentValues by their integer "type", then breaks ties within
 * a type by key length for the four name types or by "str_index" for the email type. Any pair that
 * is not two ContentValues compares as equal, as do same-type rows of any type not handled here.
 */
package com.welrerio.qsc.utils;

import android.content.ContentValues;
import android.text.TextUtils;

import com.welrerio.qsc.parser.CommonTypeToken;

import java.util.Comparator;

public class ContentComparator implements Comparator {

    private static void log(String str) {
    }

    @Override
    public int compare(Object o1, Object o2) {

        if (o1 instanceof ContentValues && o2 instanceof ContentValues) {
            ContentValues c1 = (ContentValues) o1;
            ContentValues c2 = (ContentValues) o2;
            String key1 = c1.getAsString("key");
            String key2 = c2.getAsString("key");
            // Both rows must carry a "type"; the comparisons below unbox these Integers, so a row
            // without one throws a NullPointerException.
            Integer type1 = c1.getAsInteger("type");
            Integer type2 = c2.getAsInteger("type");
            log(" key1 :" + key1 + " type1 :" + type1 + " key2:" + key2 + "type2:" + type2);

            // Higher types sort first
            if (type1 > type2) {
                // For example, a row of type 3 against a row of type 1 returns -1, placing the
                // type-3 row ahead.
                return -1;
            } else if (type1 < type2) {
                return 1;
            } else {
                if (type1 == CommonTypeToken.PARTIAL_NAME_TYPE) {
                    // For the partial, full, reverse partial and reverse full name types, the
                    // shorter "key" sorts first, and a null or empty key counts as length 0. For
                    // example, "ab" comes before "abcd".
                    return (getLength(key1) > getLength(key2)) ? 1 : ((getLength(key1) < getLength(key2)) ? -1 : 0 );
                } else if (type1 == CommonTypeToken.FULL_NAME_TYPE) {
                    return (getLength(key1) > getLength(key2)) ? 1 : ((getLength(key1) < getLength(key2)) ? -1 : 0 );
                } else if (type1 == CommonTypeToken.EMAIL_TYPE) {
                    // Read only for email rows, and both must be present because the comparison
                    // below unboxes them.
                    Integer c1Index = c1.getAsInteger("str_index");
                    Integer c2Index = c2.getAsInteger("str_index");
                    // For EMAIL_TYPE, the larger "str_index" sorts first.
                    return (c1Index > c2Index) ? -1 : ((c1Index < c2Index) ? 1 : 0);
                } else if (type1 == CommonTypeToken.REVERSE_PARTIAL_NAME_TYPE) {
                    return (getLength(key1) > getLength(key2)) ? 1 : ((getLength(key1) < getLength(key2)) ? -1 : 0 );
                } else if (type1 == CommonTypeToken.REVERSE_FULL_NAME_TYPE) {
                    return (getLength(key1) > getLength(key2)) ? 1 : ((getLength(key1) < getLength(key2)) ? -1 : 0 );
                }
                // Same-type rows of any other type report 0, so their relative order is left to
                // the sort.
                return 0;
            }
        }
        // Mixed or non-ContentValues arguments are treated as equal rather than rejected.
        return 0;
    }

    /**
     * Null and "" both count as 0, so rows without a key sort with the shortest keys.
     */
    private int getLength(String str) {
        if (TextUtils.isEmpty(str)) return 0;

        return str.length();
    }
}
