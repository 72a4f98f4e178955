/*
 * SAX handler that builds an ImStatus from XML. Each start of an smessage element creates a fresh
 * ImStatus. Inner contenttype, status and time elements switch a flag on and off, and character
 * data is appended to whichever field's flag is set. getImStatus returns the object from the last
 * smessage seen, or null if the document had none.
 */
package com.welrerio.richmessage.xmessage.imstatus;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class StatusHandler extends DefaultHandler{
	private ImStatus mImStatus;
	private boolean mInIMTAG = false;
	private boolean mInMIME = false;
	private boolean mInSTATUS = false;
	private boolean mInTIME = false;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Prefers the local name when the parser supplies one, then lowercases and trims so tag
		// matching ignores case and surrounding whitespace.
		if (localName.length() != 0) {
			qName = localName;
		}
		qName = qName.toLowerCase().trim();

		if (qName.equals(ImStatus.IMTAG)) {
			mInIMTAG = true;
			mImStatus = new ImStatus();
		}
		
		// Field flags are only set inside an smessage element; the same tags elsewhere are
		// ignored.
		if (mInIMTAG) {
			if (qName.equals(ImStatus.MIME)) {
				mInMIME = true;
			}else 
			if (qName.equals(ImStatus.STATUS)) {
				mInSTATUS = true;
			}else
			if (qName.equals(ImStatus.TIME)) {
				mInTIME = true;
			}
		}
		
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.length() != 0) {
			qName = localName;
		}
		qName = qName.toLowerCase().trim();
		
		if (qName.equals(ImStatus.IMTAG)) {
			mInIMTAG = false;
		}
		
		if (mInIMTAG) {
			if (qName.equals(ImStatus.MIME)) {
				mInMIME = false;
			}else 
			if (qName.equals(ImStatus.STATUS)) {
				mInSTATUS = false;
			}else
			if (qName.equals(ImStatus.TIME)) {
				mInTIME = false;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text is appended rather than assigned because a parser may deliver one element's text
		// across several calls; when flags overlap, mime takes precedence over status, and status
		// over time.
		if (mInMIME) {
			mImStatus.setMime(mImStatus.getMime()
					+ new String(ch, start, length));
		}else if (mInSTATUS) {
			mImStatus.setStatus(mImStatus.getStatus()
					+ new String(ch, start, length));
		}else if (mInTIME) {
			mImStatus.setTime(mImStatus.getTime()
					+ new String(ch, start, length));
		}
	}

	public ImStatus getImStatus() {
		return mImStatus;
	}
}
