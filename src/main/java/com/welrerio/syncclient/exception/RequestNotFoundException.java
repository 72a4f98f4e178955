/*
 * A checked exception with only a no-argument constructor, so it carries no message.
 */
package com.welrerio.syncclient.exception;

public class RequestNotFoundException extends Exception {

	private static final long serialVersionUID = -2126562092183255974L;

	public RequestNotFoundException() {
		super();
	}

}
