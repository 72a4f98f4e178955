package com.welrerio.notification;

/**
 * One friend entry of a userfriends or usersomefriends reply.
 */
class UserInfo {
	String mId;
	int mPresence;
	String mIpAddress;
	int mCapability;

	UserInfo(String id) {
		mId = id;
	}
}
