package com.welrerio.scimitar.blockerfilter.smscontent;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * Collects the text of every element that holds text and no child element, trimmed, one entry
 * an element, in document order. Empty texts are skipped.
 */
public class XMLPaserHandler extends DefaultHandler {

    private final ArrayList<String> mFilterContent = new ArrayList<String>();
    private final StringBuilder mText = new StringBuilder();

    public ArrayList<String> getFilterContent() {
        return mFilterContent;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        mText.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        mText.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String text = mText.toString().trim();
        if (text.length() > 0) {
            mFilterContent.add(text);
        }
        mText.setLength(0);
    }
}
