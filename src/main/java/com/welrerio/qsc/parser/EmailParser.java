/*
 * Splits each address in a set into email tokens and appends one map per non-empty address to the
 * parser result. The regular expression decides the path: a well-formed address is split at its
 * first @ into name and org parts, and any other string keeps only its leading run of letters,
 * digits, underscores and dots. The maps then key tokens by the whole address, the org part or the
 * leading run, and every token records the full source address.
 */
package com.welrerio.qsc.parser;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EmailParser extends Parser {
	public static final String EMAIL_PATTERN = "^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+)+)$";
	public static final String AT = "@";
	private HashSet<String> mEmailSet;

	public EmailParser(HashSet<String> _emailSet) {
		mEmailSet = _emailSet;
	}

	@Override
	protected void parse() {
		// A null or empty set adds nothing, so the result stays an empty list.
		if (mEmailSet == null || mEmailSet.size() == 0) {
			return;
		}
		for (String email : mEmailSet) {
			if (TextUtils.isEmpty(email)) {
				continue;
			}
			EmailItem emailItem = EmailItem.obtain(email);
			// The anchors ^ and $ make find() succeed only when the whole string matches: word
			// characters, optional dot groups, an @, then a domain with at least one dot group.
			Pattern p = Pattern.compile(EMAIL_PATTERN);
			Matcher m = p.matcher(email);
			emailItem.mGoodEmail = m.find();
			log("Email parser is good ? " + emailItem.mGoodEmail);
			try {
				if (emailItem.mGoodEmail) {
					parseGoodEmail(emailItem);
				} else {
					parseBadEmail(emailItem);
				}
			} catch (Exception e) {
				log("exception happens when parse:" + e);
				// A failure stops the whole loop, so maps for addresses already handled stay in
				// the result and later addresses are skipped.
				return;
			}
			// A name token is keyed by the whole address on the good path but by the leading run
			// on the bad path, and an org token is added only on the good path.
			HashMap<String, CommonTypeToken> emailTokens = new HashMap<String, CommonTypeToken>();
			if (emailItem.mGoodEmail) {
				if (!TextUtils.isEmpty(emailItem.mName)) {
					EmailTypeToken token = new EmailTypeToken(emailItem.mSource,
							EmailTypeToken.EMAIL_SUB_TYPE_NAME);
					emailTokens.put(emailItem.mSource, token);
				}
				if (!TextUtils.isEmpty(emailItem.mOrgDomain)) {
					emailTokens.put(emailItem.mOrgDomain, new EmailTypeToken(
							emailItem.mSource,
							EmailTypeToken.EMAIL_SUB_TYPE_ORG));
				}
			} else {
				if (!TextUtils.isEmpty(emailItem.mName)) {
					EmailTypeToken token = new EmailTypeToken(emailItem.mSource,
							EmailTypeToken.EMAIL_SUB_TYPE_NAME);
					emailTokens.put(emailItem.mName, token);
				}
			}
			mResult.add(emailTokens);
		}
	}

	/**
	 * An 11-character input with @ at index 4 gives a 4-character mName and a 6-character
	 * mOrgDomain; an input without @ leaves both null, so no token is made.
	 */
	private void parseGoodEmail(EmailItem item) throws ParseException {
		String email = item.mSource;
		if (TextUtils.isEmpty(email)) {
			return;
		}
		int length = email.length();
		if (email.contains(AT)) {
			int atPos = email.indexOf(AT);
			if (atPos >= length) {
				throw new ParseException("Out of Bound");
			} else {
				item.mName = email.substring(0, atPos);
				item.mOrgDomain = email.substring(atPos + 1);
				item.mDomain = null;
			}
		}
	}

	/**
	 * The count stops at the first character outside the allowed set, so an input starting with
	 * "ab-" gives mName "ab"; if the first character is invalid, mName is null and no token is
	 * added.
	 */
	private void parseBadEmail(EmailItem item) throws ParseException {
		String email = item.mSource;
		if (TextUtils.isEmpty(email)) {
			return;
		}
		int nameLength = 0;
		for (char c : email.toCharArray()) {
			if (isValidEmailChar(c)) {
				nameLength++;
			} else {
				break;
			}
		}
		if (nameLength > 0) {
			item.mName = email.substring(0, nameLength);
		} else {
			item.mName = null;
		}
		item.mOrgDomain = null;
		item.mDomain = null;
	}

	private boolean isValidEmailChar(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z')
				|| (c >= 'A' && c <= 'Z') || c == '_' || c == '.';
	}

	/**
	 * Carries the pieces of one address between the parse steps; obtain sets only the source, and
	 * the other fields stay null until a parse method fills them.
	 */
	public static final class EmailItem {
		public boolean mGoodEmail;
		public String mSource;
		public String mName;
		public String mOrgDomain;
		public String mDomain;

		public static EmailItem obtain(String email) {
			EmailItem item = new EmailItem();
			item.mSource = email;
			return item;
		}
	}

	@Override
	public int getParserType() {
		return PARSER_EMAIL;
	}

	@Override
	public HashSet<String> getHashSet() {
		return mEmailSet;
	}
}
