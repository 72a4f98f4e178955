package com.welrerio.syncclient.account;

/**
 * The account a task runs for: the session ticket that the backup server knows the user by.
 */
public class SyncAccount {

	private String ticket;

	public SyncAccount(String ticket) {
		this.ticket = ticket;
	}

	public String getTicket() {
		return ticket;
	}

	/**
	 * Starts the query string with the ticket; callers append "&..." after it.
	 */
	public String appendTicket(String url) {
		return url + "?ticket=" + ticket;
	}
}
