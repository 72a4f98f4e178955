/*
 * A checked exception with no extra fields. Its four constructors cover every combination of an
 * optional detail message and an optional cause, each passed unchanged to Exception.
 */
package com.welrerio.syncclient.exception;

public class TaskAlreadyRunningException extends Exception {

	private static final long serialVersionUID = -4775129643857437768L;

	public TaskAlreadyRunningException() {
		super();
	}

	public TaskAlreadyRunningException(String detailMessage) {
		super(detailMessage);
	}

	public TaskAlreadyRunningException(Throwable throwable) {
		super(throwable);
	}

	public TaskAlreadyRunningException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
