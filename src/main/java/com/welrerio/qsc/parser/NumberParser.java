/*
 * Wraps a set of number strings into one token map, with each number as the key of its own
 * NumberTypeToken, and appends that map to the result. It adds the map even when the set is null
 * or empty, so the result then holds one empty map.
 */
package com.welrerio.qsc.parser;

import java.util.HashMap;
import java.util.HashSet;

public final class NumberParser extends Parser {
	private HashSet<String> mNumberSet;

	public NumberParser(HashSet<String> mNumberSet) {
		this.mNumberSet = mNumberSet;
	}

	@Override
	protected void parse() {
		HashMap<String, CommonTypeToken> numberTokens = new HashMap<String, CommonTypeToken>();
		if (null != mNumberSet && mNumberSet.size() > 0) {
			for (String number : mNumberSet) {
				numberTokens.put(number, new NumberTypeToken());
				log("in numberParser :" + number);
			}
		}
		mResult.add(numberTokens);
	}

	@Override
	public int getParserType() {
		return PARSER_NUMBER;
	}

	@Override
	public HashSet<String> getHashSet() {
		return mNumberSet;
	}
}
