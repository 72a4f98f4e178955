/*
 * Holds a success flag and an optional reason, which stays null with the one-argument constructor.
 */
package com.welrerio.syncclient.task;

public class FeedBack {
	public boolean succeed;
	public String reason;

	public FeedBack(boolean succeed) {
		this.succeed = succeed;
	}
	
	public FeedBack(boolean succeed,String reason) {
		this.succeed = succeed;
		this.reason = reason;
	}
}
