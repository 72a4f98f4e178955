/*
 * Parses a usersomefriends payload into a UserSomeFriendsIQ, reading events until the closing
 * usersomefriends tag and appending one UserInfo per friend element; the request's own id list
 * stays empty.
 */
package com.welrerio.notification;

import android.util.Log;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

class UserSomeFriendsIQProvider implements IQProvider {

	private final String TAG = "UserSomeFriendsIQProvider";

	UserSomeFriendsIQProvider() {

	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		Log.i(TAG, "parseIQ UserSomeFriendsIQ: " + parser.getEventType());
		
		UserSomeFriendsIQ userSomeFriendsIQ = new UserSomeFriendsIQ();
		boolean done = false;
		int eventType;
		String elementName;
		while (!done) {
			eventType = parser.next();
			elementName = parser.getName();

			if(eventType == XmlPullParser.START_TAG){
				if(elementName.equals("friend")){
					// Values are read by attribute position, so a friend element must list id,
					// presence, ip and capability in that order; presence and capability go
					// through Integer.parseInt, so "3" becomes 3 and text that is not a number
					// aborts parsing.
					String id = parser.getAttributeValue(0);
					String presenceStr = parser.getAttributeValue(1);
					String ip = parser.getAttributeValue(2);
					String capabilityStr = parser.getAttributeValue(3);
					UserInfo userInfo = new UserInfo(id);
					userInfo.mPresence = Integer.parseInt(presenceStr);
					userInfo.mIpAddress = ip;
					userInfo.mCapability = Integer.parseInt(capabilityStr);
					
					userSomeFriendsIQ.addUserFriends(userInfo);
				}
			}else if(eventType == XmlPullParser.END_TAG){
				// Only this closing tag ends the loop; closing friend tags and any others are
				// skipped.
				if(elementName.equals("usersomefriends")){
					done = true;
				}
			}			
		}
		
		return userSomeFriendsIQ;
	}
}
