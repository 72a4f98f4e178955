/*
 * Builds a GroupListIQ from a reply by pulling parser events until the closing grouplist tag,
 * recording one entry per group element.
 */
package com.welrerio.notification;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

class GroupListIQProvider implements IQProvider {
	private final String TAG = "GroupListIQProvider";

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		GroupListIQ result = new GroupListIQ();
		boolean done = false;
		while(!done) {
			int eventType = parser.next();
			String name = parser.getName();
			if (eventType == XmlPullParser.START_TAG) {
				if (name.equals("group")) {
					// Attributes are read by position, not by name: the first is the group id and
					// the second the role, so <group a="g1" b="admin"/> maps g1 to admin.
					String groupId = parser.getAttributeValue(0);
					String role = parser.getAttributeValue(1);
					result.addGroupList(groupId,role);
				}
			} else if(eventType == XmlPullParser.END_TAG) {
				if(name.equals(GroupListIQ.IQ_GROUP_LIST_NAME)){
					done = true;
				}
			}
		}
		return result;
	}
}
