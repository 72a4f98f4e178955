/*
 * Asks for a chosen set of friend ids and carries the friends returned for them. Each id becomes
 * one escaped username element, in list order; an empty list yields an element with no children.
 * The provider uses the no-argument constructor and fills only userFriends.
 */
package com.welrerio.notification;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

class UserSomeFriendsIQ extends IQ{
	public static final String IQ_USER_SOME_FRIENDS_NAME = "usersomefriends";
	public static final String IQ_USER_SOME_FRIENDS_NAMESPACE= "com:welrerio:usersomefriends";
	
	private List<UserInfo> userFriends;
	
	private List<String> friendsId;
	
	UserSomeFriendsIQ(List<String> friendsId) {
		// The caller's list is kept by reference, so later changes to it show up in the XML.
		this.friendsId = friendsId;
		userFriends = new ArrayList<UserInfo>();
	}
	
	UserSomeFriendsIQ() {
		friendsId = new ArrayList<String>();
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

		buf.append("<" + IQ_USER_SOME_FRIENDS_NAME +" xmlns=\""+IQ_USER_SOME_FRIENDS_NAMESPACE+"\">");
		for(String id : friendsId){
			buf.append("<username>").append(StringUtils.escapeForXML(id)).append("</username>");
		}
		buf.append("</" +IQ_USER_SOME_FRIENDS_NAME + ">");

		return buf.toString();
	}
}
