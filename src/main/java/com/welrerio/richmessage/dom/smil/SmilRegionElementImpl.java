package com.welrerio.richmessage.dom.smil;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.smil.SMILRegionElement;

/**
 * A region of the layout. Its id names it (Image, Text); a size or place given in percent is
 * taken of the root layout's size.
 */
public class SmilRegionElementImpl extends SmilElementImpl implements SMILRegionElement {
    SmilRegionElementImpl(SmilDocumentImpl owner, String tagName) {
        super(owner, tagName);
    }

    @Override
    public String getId() {
        return getAttribute("id");
    }

    @Override
    public void setId(String id) throws DOMException {
        setAttribute("id", id);
    }

    public int getLeft() {
        return pixels("left", "width");
    }

    public int getTop() {
        return pixels("top", "height");
    }

    public int getWidth() {
        return pixels("width", "width");
    }

    public int getHeight() {
        return pixels("height", "height");
    }

    public String getFit() {
        return getAttribute("fit");
    }

    private int pixels(String name, String rootDimension) {
        String value = getAttribute(name).trim();
        try {
            if (value.endsWith("%")) {
                NodeList roots = getOwnerDocument().getElementsByTagName("root-layout");
                int whole = roots.getLength() == 0 ? 0 : parse(((Element) roots.item(0))
                        .getAttribute(rootDimension));
                return whole * parse(value.substring(0, value.length() - 1)) / 100;
            }
            return parse(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int parse(String value) {
        value = value.trim();
        if (value.endsWith("px")) {
            value = value.substring(0, value.length() - 2);
        }
        return value.length() == 0 ? 0 : (int) Float.parseFloat(value);
    }
}
