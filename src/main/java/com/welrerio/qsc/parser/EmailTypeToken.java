/*
 * Email token of type EMAIL_TYPE that carries the full source address and a sub type code.
 * EmailParser builds it with the name or org sub type, and compareTo always returns 0, so sorting
 * treats all these tokens as equal.
 */
package com.welrerio.qsc.parser;

public final class EmailTypeToken extends CommonTypeToken {
	public static final int EMAIL_SUB_TYPE_NAME = 0;
	public static final int EMAIL_SUB_TYPE_ORG = 1;
	public static final int EMAIL_SUB_TYPE_DOMAIN = 2;
	public static final int EMAIL_SUB_TYPE_OTHER = 3;
	private String mEmailSource;
	private int mSubType;

	public int getSubType() {
		return mSubType;
	}

	public String getEmailSource() {
		return mEmailSource;
	}

	public EmailTypeToken(String source, int sub) {
		super(EMAIL_TYPE);
		mEmailSource = source;
		mSubType = sub;
	}

	@Override
	public int compareTo(CommonTypeToken another) {
		return 0;
	}
}
