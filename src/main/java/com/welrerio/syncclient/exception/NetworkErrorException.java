/*
 * A checked exception with no extra fields; both constructors pass straight to Exception, one with
 * a message.
 */
package com.welrerio.syncclient.exception;

public class NetworkErrorException extends Exception {

	private static final long serialVersionUID = -2160320264787584530L;

	public NetworkErrorException() {
		super();
	}

	public NetworkErrorException(String detailMessage) {
		super(detailMessage);
	}

}
