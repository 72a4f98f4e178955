package com.welrerio.scimitar.blockerfilter.smscontent;

/**
 * 3DES (DESede) decoding of the stored SMS filter patterns.
 * <p>
 * The patterns are hidden from a reader on purpose, and neither the pattern asset nor its
 * cipher format ships with this project, so no decoder is written: decode always throws, and
 * SmartBlockUtils, whose catch block takes any exception as "no match", then matches nothing.
 */
public class Des3 {

    public static String decode(String cipherText, String key) throws Exception {
        throw new UnsupportedOperationException(
                "SMS filter patterns are encrypted and their decoder is not part of this build");
    }
}
