package com.welrerio.common.account;

/**
 * An error the account server answered with; the message is shown to the user.
 */
public class AccountException extends Exception {
	private static final long serialVersionUID = 1L;

	public AccountException(String message) {
		super(message);
	}
}
