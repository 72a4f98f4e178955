/*
 * Builds the outgoing leave-group request as a Smack IQ. Group and user come from the two-argument
 * constructor or the setters, and are read only when getChildElementXML serializes them, so either
 * may be changed any time before sending.
 */
package com.welrerio.notification;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Request to leave a group, sent as <quitgroup xmlns="com.welrerio.quitgroup"> holding one <group>
 * and one <user> element.
 */
class QuitGroupIQ  extends IQ{
	public static final String IQ_QUIT_GROUP_NAME = "quitgroup";
	public static final String IQ_QUIT_GROUP_NAMESPACE = "com.welrerio.quitgroup";
	
	private String mGroupName;
	private String mUser;
	
	QuitGroupIQ() {
	}
	
	QuitGroupIQ(String groupname, String user) {
		mGroupName = groupname;
		mUser = user;
	}
	
	public void setGroup(String groupname) {
		mGroupName = groupname;
	}
	
	public String getGroup() {
		return mGroupName;
	}
	
	public void setUser(String user) {
		mUser = user;
	}
	
	public String getUser() {
		return mUser;
	}
	
	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();

		buf.append("<" + IQ_QUIT_GROUP_NAME +" xmlns=\""+IQ_QUIT_GROUP_NAMESPACE+"\">");
		// Both values are escaped at serialization, so characters such as < or & in a group or
		// user name become entities and cannot break the surrounding element.
		buf.append("<group>").append(StringUtils.escapeForXML(mGroupName)).append("</group>");
		buf.append("<user>").append(StringUtils.escapeForXML(mUser)).append("</user>");
		
		buf.append("</" +IQ_QUIT_GROUP_NAME  + ">");

		return buf.toString();
	}
}
