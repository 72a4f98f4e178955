/*
 * Checked exception with the four standard constructors (no arguments, message, cause, or both),
 * each passing straight to Exception.
 */
package com.welrerio.syncclient.task;

public class DataHandlerException extends Exception {

	private static final long serialVersionUID = -2578645443854558238L;
	
	public DataHandlerException() {
		super();
	}

	public DataHandlerException(String detailMessage) {
		super(detailMessage);
	}

	public DataHandlerException(Throwable throwable) {
		super(throwable);
	}

	public DataHandlerException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}


}
