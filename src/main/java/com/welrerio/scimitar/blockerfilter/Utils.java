package com.welrerio.scimitar.blockerfilter;

import java.io.UnsupportedEncodingException;

public final class Utils {

    private Utils() {}

    public static final class Encrypt {

        private Encrypt() {}

        /**
         * Lower-case hex MD5 of the UTF-8 bytes of text.
         */
        public static String md5(String text) {
            try {
                return com.welrerio.syncclient.utils.Utils.toMd5(text.getBytes("UTF-8"), false);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
