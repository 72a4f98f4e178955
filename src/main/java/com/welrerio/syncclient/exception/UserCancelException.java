/*
 * A checked exception that adds no state and can be built with or without a detail message.
 */
package com.welrerio.syncclient.exception;

public class UserCancelException extends Exception {

	private static final long serialVersionUID = -5690635129771479718L;

	public UserCancelException() {
		super();
	}

	public UserCancelException(String detailMessage) {
		super(detailMessage);
	}

}
