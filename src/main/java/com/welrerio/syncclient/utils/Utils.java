/*
 * Formats bytes as hex, hashes bytes with MD5, and checks that a sync item has a snapshot, a
 * stream and a name.
 */
package com.welrerio.syncclient.utils;

import com.welrerio.syncclient.task.SyncableItem;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /**
     * @param source byte[]数组
     * @param appends 分隔符
     * @param UpperCase 是否大写
     * @return hex string
     */
	public static String toHexString(byte[] source, String appends, boolean UpperCase) {

		StringBuilder sb = new StringBuilder();

		int length = source.length;

		for (int i = 0; i < length; i++) {

			// Masking with 0xff turns a negative byte into its unsigned value, so byte -1 prints
			// as ff instead of ffffffff.
			String temp = Integer.toHexString(0xff & source[i]);

			if (UpperCase) {
				temp = temp.toUpperCase();
			}

			// Pads single digits so each byte takes two characters, e.g. 10 becomes 0a.
			if (temp.length() == 1) {
				sb.append("0");
			}

			// The separator follows every byte, including the last one.
			sb.append(temp).append(appends);

		}

		return sb.toString();
	}

    /**
     * md5加密数据
     *
     * @param source byte[]数组
     * @param UpperCase 是否大写
     * @return a string value of MD5
     * @throws RuntimeException NoSuchAlgorithmException
     */
	public static String toMd5(byte[] source, boolean UpperCase) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(source);
			return toHexString(messageDigest.digest(), "", UpperCase);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static boolean valid(SyncableItem si) {
	    if (si != null) {
	        try {
	            // available() >= 0 only confirms the call succeeds; an IOException from it falls
	            // through to return false.
	            return !StringUtils.isEmpty(si.snapshot())
	                    && si.stream() != null
	                    && si.stream().available() >= 0
	                    && !StringUtils.isEmpty(si.name());
	        } catch (IOException e) {
                e.printStackTrace();
            }
	    }
	    return false;
	}
}
