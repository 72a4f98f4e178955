/*
 * Turns an incoming payload into a QuitGroupIQ without reading from the parser, so the returned
 * request has neither group nor user set.
 */
package com.welrerio.notification;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

class QuitGroupIQProvider implements IQProvider {

	private final String TAG = "QuitGroupIQProvider";

	QuitGroupIQProvider() {

	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		return new QuitGroupIQ();
	}
}
