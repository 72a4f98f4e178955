/*
 * A Smack IQ packet in the grouplist namespace: it asks for the groups of one user, and
 * GroupListIQProvider fills it with group id to role pairs from a reply. Only the user name is
 * written out, so the map never reaches outgoing XML.
 */
package com.welrerio.notification;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

class GroupListIQ extends IQ {
	public static final String IQ_GROUP_LIST_NAMESPACE = "com.welrerio.grouplist";
	public static final String IQ_GROUP_LIST_NAME = "grouplist";
	private String mUsername;
	private Map<String, String> groupList;
	
	GroupListIQ() {
		groupList = new HashMap<String, String>();
	}
	
	GroupListIQ(String username) {
		mUsername = username;
		groupList = new HashMap<String, String>();
	}

	public void setUser(String username) {
		mUsername = username;
	}
	
	public String getUser() {
		return mUsername;
	}
	
	public void addGroupList(String groupId, String role){
		// Keyed by group id, so a repeated id keeps only the last role added.
		groupList.put(groupId, role);
	}

	public Map<String, String> getGroupList() {
		return groupList;
	}

	@Override
	public String getChildElementXML() {
		StringBuffer child = new StringBuffer();
		child.append("<" + IQ_GROUP_LIST_NAME + " xmlns=\"" + IQ_GROUP_LIST_NAMESPACE + "\">");
		child.append("<user>").append(StringUtils.escapeForXML(mUsername)).append("</user>");
		child.append("</" + IQ_GROUP_LIST_NAME + ">");
		return child.toString();
	}
}
