package com.welrerio.richmessage.dom.smil;

import com.welrerio.richmessage.dom.DocumentImpl;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.smil.SMILDocument;
import org.w3c.dom.smil.SMILElement;
import org.w3c.dom.smil.SMILLayoutElement;

/**
 * A SMIL document: &lt;smil&gt; with a &lt;head&gt; holding the &lt;layout&gt; and a
 * &lt;body&gt; of &lt;par&gt; slides. Missing parts of that frame are made when asked for.
 */
public class SmilDocumentImpl extends DocumentImpl implements SMILDocument {
    public SmilDocumentImpl() {
        super();
    }

    @Override
    public Element createElement(String tagName) throws DOMException {
        String tag = tagName.toLowerCase();
        if (tag.equals("par")) {
            return new SmilParElementImpl(this, tag);
        } else if (tag.equals("layout")) {
            return new SmilLayoutElementImpl(this, tag);
        } else if (tag.equals("region")) {
            return new SmilRegionElementImpl(this, tag);
        } else if (tag.equals("text") || tag.equals("img") || tag.equals("audio")
                || tag.equals("video") || tag.equals("ref")) {
            return new SmilMediaElementImpl(this, tag);
        }
        return new SmilElementImpl(this, tag);
    }

    private SMILElement child(Node parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (tag.equals(n.getNodeName())) {
                return (SMILElement) n;
            }
        }
        SMILElement e = (SMILElement) createElement(tag);
        if (tag.equals("head")) {
            // the head comes before the body
            parent.insertBefore(e, parent.getFirstChild());
        } else {
            parent.appendChild(e);
        }
        return e;
    }

    private Element root() {
        Element root = getDocumentElement();
        if (root == null) {
            root = createElement("smil");
            appendChild(root);
        }
        return root;
    }

    public SMILElement getHead() {
        return child(root(), "head");
    }

    public SMILLayoutElement getLayout() {
        return (SMILLayoutElement) child(getHead(), "layout");
    }

    public SMILElement getBody() {
        return child(root(), "body");
    }
}
