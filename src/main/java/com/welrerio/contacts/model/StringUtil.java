/*
 * List helpers that treat a null list as empty: toLongArray unboxes Longs into a long array, and
 * getListSize returns zero for null.
 */
package com.welrerio.contacts.model;

import java.util.List;

public class StringUtil {
	public static long[] toLongArray(List<Long> list) {
		long[] values = null;
		if (list != null) {
			int count = list.size();
			values = new long[count];
			for (int i = 0; i < count; i++) {
				values[i] = list.get(i);
			}
		} else {
			values = new long[0];
		}
		return values;
	}

	public static int getListSize(List<?> list) {
		return list != null ? list.size() : 0;

	}
}
