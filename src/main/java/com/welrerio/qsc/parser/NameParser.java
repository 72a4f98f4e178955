/*
 * Turns one name string into a single token map through PinyinUtils.getSearchKey and appends that
 * map to the result; it has no input set, so getHashSet returns null.
 */
package com.welrerio.qsc.parser;

import com.welrerio.qsc.utils.PinyinUtils;

import java.util.HashMap;
import java.util.HashSet;

public final class NameParser extends Parser {

	public NameParser(String _source) {
		super(_source);
	}

	@Override
	protected void parse() {
		HashMap<String, CommonTypeToken> tokens = PinyinUtils
				.getSearchKey(mSource);
		mResult.add(tokens);
	}

	@Override
	public int getParserType() {
		return PARSER_NAME;
	}

	@Override
	public HashSet<String> getHashSet() {
		return null;
	}
}
