/*
 * Base for the name, number and email parsers, where each subclass fills mResult with maps from
 * search key to token in parse. Callers get that list through getResult, and getParserType tells
 * the parsers apart so find can pick one out of a list by type code.
 */
package com.welrerio.qsc.parser;

import com.welrerio.qsc.LogTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public abstract class Parser {
	public static final int PARSER_EMAIL = 3;
	public static final int PARSER_NUMBER = 2;
	public static final int PARSER_NAME = 1;

	protected ArrayList<HashMap<String, CommonTypeToken>> mResult = new ArrayList<HashMap<String, CommonTypeToken>>();
	protected String mSource;

	Parser() {

	}

	Parser(String source) {
		mSource = source;
	}

	/**
	 * Runs parse on every call and appends to the same mResult, which is never cleared, so a
	 * second call adds the maps again.
	 */
	public ArrayList<HashMap<String, CommonTypeToken>> getResult() {
		parse();
		log("result dump ####### :" + mResult.size());
		return mResult;
	}

	protected abstract void parse();

	public abstract int getParserType();

	public abstract HashSet<String> getHashSet();

	/**
	 * Returns the first parser whose type code matches, or null when the list is null, empty or
	 * has no match.
	 */
	public static Parser find(List<Parser> parseList, int type) {
		Parser parser = null;
		if (parseList != null && parseList.size() > 0) {
			for (int i = 0; i < parseList.size(); i++) {
				Parser p = parseList.get(i);
				int ptype = p.getParserType();
				if (ptype == type) {
					parser = p;
					break;
				}
			}
		}
		return parser;
	}

	protected static void log(String msg) {
		LogTag.log("Parser", msg);
	}

	/**
	 * Unchecked, so parse methods can throw it without declaring it; EmailParser catches it around
	 * its split step.
	 */
	public static final class ParseException extends RuntimeException {
		ParseException(String msg) {
			super(msg);
		}
	}
}
