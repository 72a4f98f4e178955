/*
 * Orders objects by a list of property names, read through getter methods found by reflection,
 * ascending or descending. Properties are compared in turn. Two Integer values are compared
 * numerically and anything else goes through a Chinese-locale Collator. The first difference,
 * multiplied by the order sign, decides the result.
 */
package com.welrerio.contacts.manage.imports.activity;

import com.welrerio.common.util.BLog;

import java.lang.reflect.Method;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class ImportComparator implements Comparator<Object> {

	private Comparator<Object> cmp = Collator.getInstance(Locale.CHINA);
	private String[] sortBy;
	private int order;

	public static final int ORDER_ASC = 1;
	public static final int ORDER_DESC = -1;

	public ImportComparator(String[] sortBy, int order) {
		this.sortBy = sortBy;
		this.order = order;
	}

	/**
	 * Reads a property through its getter; returns null if there is none.
	 */
	private Object getPropertyValueByName(String propertyName, Object obj) {
		Object result = null;
		try {
			// Builds the getter name by capitalising the first letter; for example, name gives
			// getName.
			String funcName = "get"
					+ propertyName.substring(0, 1).toUpperCase()
					+ propertyName.substring(1);
			Method m = obj.getClass().getMethod(funcName);
			result = m.invoke(obj);
		} catch (Exception e) {
			result = null;
			BLog.d("ImportComparator :Property " + propertyName
					+ " is not exist");
		}
		return result;
	}

	public int compare(Object o1, Object o2) {
		for (int i = 0; i < sortBy.length; i++) {
			Object obj1 = getPropertyValueByName(sortBy[i], o1);
			Object obj2 = getPropertyValueByName(sortBy[i], o2);
			if (obj1 instanceof Integer && obj2 instanceof Integer) {
				int s1 = Integer.parseInt(obj1.toString());
				int s2 = Integer.parseInt(obj2.toString());

				if (s1 > s2) {
					return 1 * order;
				} else if (s1 < s2) {
					return -1 * order;
				}
			} else {
				// Non-Integer values must be strings, since Collator's object comparison casts
				// both arguments to String.
				int result = cmp.compare(obj1, obj2);
				if (result != 0) {
					return order * result;
				}
			}
		}
		// When every key is equal, the result is 0.
		return 0;
	}
}
