/*
 * Provides a null-safe emptiness check; whitespace-only strings count as non-empty.
 */
package com.welrerio.syncclient.utils;

public class StringUtils {

	
	public static boolean isEmpty(String s) {
		return (s == null || s.isEmpty());
	}

}
