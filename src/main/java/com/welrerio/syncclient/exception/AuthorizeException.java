/*
 * A checked exception that adds no state of its own and can be built with or without a detail
 * message.
 */
package com.welrerio.syncclient.exception;

public class AuthorizeException extends Exception {

	private static final long serialVersionUID = 8661659942753345824L;

	public AuthorizeException() {
		super();
	}

	public AuthorizeException(String detailMessage) {
		super(detailMessage);
	}

}
