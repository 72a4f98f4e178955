/*
 * Carries a friend-list request for one username and, when built by UserFriendsIQProvider, the
 * friends sent back. Only the username is serialized into the outgoing XML; the friend list is
 * filled through addUserFriends and read through getUserFriends.
 */
package com.welrerio.notification;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

class UserFriendsIQ extends IQ{
	public static final String IQ_USER_FRIENDS_NAME = "userfriends";
	public static final String IQ_USER_FRIENDS_NAMESPACE = "com:welrerio:userfriends";
	
	/**
	 * Created empty by both constructors and never reassigned, so getUserFriends never returns
	 * null; the live list itself is returned.
	 */
	private List<UserInfo> userFriends;
	
	private String mUsername;
	
	UserFriendsIQ() {
		userFriends = new ArrayList<UserInfo>();
	}
	
	UserFriendsIQ(String name) {
		mUsername = name;
		userFriends = new ArrayList<UserInfo>();
	}
	
	void addUserFriends(UserInfo userInfo) {
		userFriends.add(userInfo);
	}
	
	List<UserInfo> getUserFriends(){
		return userFriends;
	}
	
	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();

		buf.append("<" + IQ_USER_FRIENDS_NAME +" xmlns=\""+IQ_USER_FRIENDS_NAMESPACE+"\">");
		buf.append("<username>").append(StringUtils.escapeForXML(mUsername)).append("</username>");

		buf.append("</" +IQ_USER_FRIENDS_NAME + ">");

		return buf.toString();
	}
}
