package com.welrerio.syncclient.exception;

/**
 * A reply code that has no exception of its own; the code becomes the task result.
 */
public class CommonErrorException extends Exception {

	private static final long serialVersionUID = -1046571830290834711L;

	private int code;

	public CommonErrorException(int code, String data) {
		super(data);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
