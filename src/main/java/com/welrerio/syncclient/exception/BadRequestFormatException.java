/*
 * A checked exception with no extra fields; both constructors pass straight to Exception, one with
 * a message.
 */
package com.welrerio.syncclient.exception;

public class BadRequestFormatException extends Exception {

	private static final long serialVersionUID = 8661659942753345824L;

	public BadRequestFormatException() {
		super();
	}

	public BadRequestFormatException(String detailMessage) {
		super(detailMessage);
	}

}
