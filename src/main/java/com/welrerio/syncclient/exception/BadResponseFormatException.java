package com.welrerio.syncclient.exception;

/**
 * The server answered with a status or a body the client cannot use; code is the HTTP status or
 * the reply code.
 */
public class BadResponseFormatException extends Exception {

	private static final long serialVersionUID = 3275149837123463221L;

	private int code;

	public BadResponseFormatException(int code, String detailMessage) {
		super(detailMessage);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
