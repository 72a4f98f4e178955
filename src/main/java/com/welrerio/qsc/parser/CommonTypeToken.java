/*
 * Base for parsed search tokens, each holding a fixed integer type code set by its subclass
 * constructor. compareTo treats every pair as equal, and the sort key defaults to the empty
 * string; NameTypeToken supplies its own key.
 */
package com.welrerio.qsc.parser;

public abstract class CommonTypeToken implements Comparable<CommonTypeToken> {

	public static final int PARTIAL_NAME_TYPE = 100;
	public static final int FULL_NAME_TYPE = 200;
	public static final int SEGMENTED_NAME_TYPE = 300;
	public static final int REVERSE_PARTIAL_NAME_TYPE = 400;
	public static final int REVERSE_FULL_NAME_TYPE = 500;
	public static final int NUMBER_TYPE = 1000;
	public static final int EMAIL_TYPE = 2000;

	private int mType;

	/**
	 * Package-private, so only classes in this package can extend the token base.
	 */
	CommonTypeToken(int type) {
		mType = type;
	}

	public int compareTo(CommonTypeToken another) {
		return 0;
	}

	public int getType() {
		return mType;
	}

	@Override
	public String toString() {
		return "mType : " + mType;
	}

	public String getAlphabetSortKey() {
		return "";
	}

}
