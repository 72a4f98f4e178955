package com.welrerio.richmessage.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An element with its tag name and its attributes as name-value strings, in set order. */
public class ElementImpl extends NodeImpl implements Element {
    private final String mTagName;
    private final LinkedHashMap<String, String> mAttributes = new LinkedHashMap<String, String>();

    protected ElementImpl(DocumentImpl owner, String tagName) {
        super(owner);
        mTagName = tagName;
    }

    public short getNodeType() {
        return ELEMENT_NODE;
    }

    public String getNodeName() {
        return mTagName;
    }

    public String getTagName() {
        return mTagName;
    }

    /** The attributes in the order they were set. */
    public Map<String, String> getAttributeMap() {
        return mAttributes;
    }

    /** The value, or "" when the attribute is not set. */
    public String getAttribute(String name) {
        String value = mAttributes.get(name);
        return value == null ? "" : value;
    }

    public void setAttribute(String name, String value) throws DOMException {
        mAttributes.put(name, value);
    }

    public void removeAttribute(String name) throws DOMException {
        mAttributes.remove(name);
    }

    public boolean hasAttribute(String name) {
        return mAttributes.containsKey(name);
    }

    @Override
    public boolean hasAttributes() {
        return !mAttributes.isEmpty();
    }

    /** The descendant elements with this tag ("*": all), in document order. */
    public NodeList getElementsByTagName(String name) {
        List<Node> found = new ArrayList<Node>();
        collect(this, name, found);
        return listOf(found);
    }

    static void collect(Node parent, String name, List<Node> found) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                if (name.equals("*") || name.equals(n.getNodeName())) {
                    found.add(n);
                }
                collect(n, name, found);
            }
        }
    }

    public Attr getAttributeNode(String name) {
        throw unsupported();
    }

    public Attr setAttributeNode(Attr newAttr) throws DOMException {
        throw unsupported();
    }

    public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
        throw unsupported();
    }

    public String getAttributeNS(String namespaceURI, String localName) throws DOMException {
        return getAttribute(localName);
    }

    public void setAttributeNS(String namespaceURI, String qualifiedName, String value)
            throws DOMException {
        setAttribute(qualifiedName, value);
    }

    public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
        removeAttribute(localName);
    }

    public Attr getAttributeNodeNS(String namespaceURI, String localName) throws DOMException {
        throw unsupported();
    }

    public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
        throw unsupported();
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName)
            throws DOMException {
        return getElementsByTagName(localName);
    }

    public boolean hasAttributeNS(String namespaceURI, String localName) throws DOMException {
        return hasAttribute(localName);
    }

    public TypeInfo getSchemaTypeInfo() {
        return null;
    }

    public void setIdAttribute(String name, boolean isId) throws DOMException {
        throw unsupported();
    }

    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId)
            throws DOMException {
        throw unsupported();
    }

    public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
        throw unsupported();
    }
}
