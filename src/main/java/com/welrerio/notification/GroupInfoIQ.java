/*
 * A Smack IQ packet in the groupinfo namespace: it asks about one group by id, and
 * GroupInfoIQProvider fills it with the member strings of a reply. Only the group id is written
 * out, so members never reach outgoing XML.
 */
package com.welrerio.notification;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

class GroupInfoIQ extends IQ {
	public static final String IQ_GROUP_INFO_NAMESPACE = "com.welrerio.groupinfo";
	public static final String IQ_GROUP_INFO_NAME = "groupinfo";
	private String mGroupId;
	private List<String> members;

	GroupInfoIQ() {
		members = new ArrayList<String>();
	}
	
	GroupInfoIQ(String groupId) {
		mGroupId = groupId;
		members = new ArrayList<String>();
	}
	
	public void setGroupId(String groupId) {
		mGroupId = groupId;
	}
	
	public String getGroupId() {
		return mGroupId;
	}
	
	public void addMember(String member){
		members.add(member);
	}
	
	public List<String> getMembers(){
		// Returns the live list, not a copy, so changes made by the caller alter this packet.
		return members;
	}

	@Override
	public String getChildElementXML() {
		StringBuffer child = new StringBuffer();
		child.append("<" + IQ_GROUP_INFO_NAME + " xmlns=\"" + IQ_GROUP_INFO_NAMESPACE + "\">");
		child.append("<groupId>").append(StringUtils.escapeForXML(mGroupId)).append("</groupId>");
		child.append("</" + IQ_GROUP_INFO_NAME + ">");
		return child.toString();
	}
}
