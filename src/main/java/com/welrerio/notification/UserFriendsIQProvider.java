/*
 * Parses a userfriends payload into a UserFriendsIQ by pulling events until the closing
 * userfriends tag, adding one UserInfo per friend element in document order.
 */
package com.welrerio.notification;

import android.util.Log;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

class UserFriendsIQProvider implements IQProvider {

	private final String TAG = "UserFriendsIQProvider";

	UserFriendsIQProvider() {

	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		
		Log.i(TAG, "parseIQ UserFriendsIQ: " + parser.getEventType());

		UserFriendsIQ userFriendsIQ = new UserFriendsIQ();
		boolean done = false;
		int eventType;
		String elementName;
		while (!done) {
			eventType = parser.next();
			// getName gives null for text events, which is why the name is compared only after the
			// event type is checked.
			elementName = parser.getName();

			if(eventType == XmlPullParser.START_TAG){
				if(elementName.equals("friend")){
					// Attributes are taken by position, not by name: first id, second presence,
					// third ip, fourth capability. A presence of "1" and capability of "2" give
					// the ints 1 and 2; non-numeric text throws NumberFormatException out of
					// parseIQ.
					String id = parser.getAttributeValue(0);
					String presenceStr = parser.getAttributeValue(1);
					String ip = parser.getAttributeValue(2);
					String capabilityStr = parser.getAttributeValue(3);
					
					UserInfo userInfo = new UserInfo(id);
					userInfo.mPresence = Integer.parseInt(presenceStr);
					userInfo.mIpAddress = ip;
					userInfo.mCapability = Integer.parseInt(capabilityStr);
					
					userFriendsIQ.addUserFriends(userInfo);
				}
			}else if(eventType == XmlPullParser.END_TAG){
				// Other end tags, such as a closing friend, are passed over; only userfriends
				// stops the loop.
				if(elementName.equals("userfriends")){
					done = true;
				}
			}			
		}
		
		return userFriendsIQ;
	}
}
