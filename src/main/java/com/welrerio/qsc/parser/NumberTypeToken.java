/*
 * Token of NUMBER_TYPE with no other data; NumberParser makes one for each number.
 */
package com.welrerio.qsc.parser;

public final class NumberTypeToken extends CommonTypeToken {
	public NumberTypeToken() {
		super(NUMBER_TYPE);
	}
}
