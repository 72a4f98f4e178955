/*
 * Argument checks that throw IllegalArgumentException without a message.
 */
package com.welrerio.search.util;

public class SearchAssert {

    private SearchAssert() {

    }
    /**
     * Every element is checked, and the first null throws. A call with a single argument binds to
     * the non-varargs overload below.
     */
    public static void assertNotNull(Object... objects) {
        for (Object object : objects) {
            assertNotNull(object);
        }
    }

    public static void assertNotNull(Object object) {
        if (object == null) {
            throw new IllegalArgumentException();
        }
    }

    public static void assertNotEmpty(String... strs) {
        for (String str : strs) {
            assertNotEmpty(str);
        }
    }

    public static void assertNotEmpty(String str) {
        // Emptiness is whatever StringUtil.isEmpty reports.
        if (StringUtil.isEmpty(str)) {
            throw new IllegalArgumentException();
        }
    }

}
