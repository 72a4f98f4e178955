/*
 * Builds a GroupInfoIQ from a reply by pulling parser events until the closing groupinfo tag,
 * adding the text of each member element as a member.
 */
package com.welrerio.notification;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

class GroupInfoIQProvider implements IQProvider {
	private final String TAG = "GroupInfoIQProvider";

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		GroupInfoIQ result = new GroupInfoIQ();
		boolean done = false;
		while(!done) {
			int eventType = parser.next();
			String name = parser.getName();
			if (eventType == XmlPullParser.START_TAG) {
				if (name.equals("member")) {
					// nextText moves past the member's end tag, so member end tags never reach the
					// END_TAG branch.
					String member = parser.nextText();
					result.addMember(member);
				}
			} else if(eventType == XmlPullParser.END_TAG) {
				if(name.equals(GroupInfoIQ.IQ_GROUP_INFO_NAME)){
					done = true;
				}
			}
		}
		return result;
	}
}
