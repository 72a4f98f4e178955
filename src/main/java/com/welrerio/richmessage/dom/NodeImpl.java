package com.welrerio.richmessage.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A node of the in-memory DOM that SMIL documents are built in: a parent, an ordered list of
 * children and the owning document. What a SMIL presentation has no use for (namespaces,
 * attribute nodes, cloning) is not supported.
 */
public abstract class NodeImpl implements Node {
    private final DocumentImpl mOwnerDocument;
    private NodeImpl mParent;
    private final ArrayList<NodeImpl> mChildren = new ArrayList<NodeImpl>();
    private HashMap<String, Object> mUserData;

    protected NodeImpl(DocumentImpl owner) {
        mOwnerDocument = owner;
    }

    /** A live list of nodes. */
    static NodeList listOf(final List<? extends Node> nodes) {
        return new NodeList() {
            public Node item(int index) {
                return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
            }

            public int getLength() {
                return nodes.size();
            }
        };
    }

    static DOMException unsupported() {
        return new DOMException(DOMException.NOT_SUPPORTED_ERR, "not supported");
    }

    public String getNodeValue() throws DOMException {
        return null;
    }

    public void setNodeValue(String nodeValue) throws DOMException {
    }

    public Node getParentNode() {
        return mParent;
    }

    public NodeList getChildNodes() {
        return listOf(mChildren);
    }

    public Node getFirstChild() {
        return mChildren.isEmpty() ? null : mChildren.get(0);
    }

    public Node getLastChild() {
        return mChildren.isEmpty() ? null : mChildren.get(mChildren.size() - 1);
    }

    private Node sibling(int offset) {
        if (mParent == null) {
            return null;
        }
        int index = mParent.mChildren.indexOf(this) + offset;
        return index >= 0 && index < mParent.mChildren.size() ? mParent.mChildren.get(index) : null;
    }

    public Node getPreviousSibling() {
        return sibling(-1);
    }

    public Node getNextSibling() {
        return sibling(1);
    }

    public NamedNodeMap getAttributes() {
        return null;
    }

    public Document getOwnerDocument() {
        return mOwnerDocument;
    }

    private NodeImpl own(Node node) {
        if (!(node instanceof NodeImpl)) {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "not a node of this DOM");
        }
        for (Node n = this; n != null; n = n.getParentNode()) {
            if (n == node) {
                throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "a node in itself");
            }
        }
        NodeImpl child = (NodeImpl) node;
        if (child.mParent != null) {
            child.mParent.removeChild(child);
        }
        child.mParent = this;
        return child;
    }

    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
        if (refChild == null) {
            return appendChild(newChild);
        }
        int index = mChildren.indexOf(refChild);
        if (index < 0) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "no such child");
        }
        NodeImpl child = own(newChild);
        mChildren.add(mChildren.indexOf(refChild), child);
        return child;
    }

    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        insertBefore(newChild, oldChild);
        return removeChild(oldChild);
    }

    public Node removeChild(Node oldChild) throws DOMException {
        if (!mChildren.remove(oldChild)) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "no such child");
        }
        ((NodeImpl) oldChild).mParent = null;
        return oldChild;
    }

    public Node appendChild(Node newChild) throws DOMException {
        NodeImpl child = own(newChild);
        mChildren.add(child);
        return child;
    }

    public boolean hasChildNodes() {
        return !mChildren.isEmpty();
    }

    public Node cloneNode(boolean deep) {
        throw unsupported();
    }

    public void normalize() {
    }

    public boolean isSupported(String feature, String version) {
        return false;
    }

    public String getNamespaceURI() {
        return null;
    }

    public String getPrefix() {
        return null;
    }

    public void setPrefix(String prefix) throws DOMException {
        throw unsupported();
    }

    public String getLocalName() {
        return getNodeName();
    }

    public boolean hasAttributes() {
        return false;
    }

    public String getBaseURI() {
        return null;
    }

    public short compareDocumentPosition(Node other) throws DOMException {
        throw unsupported();
    }

    public String getTextContent() throws DOMException {
        StringBuilder text = new StringBuilder();
        for (NodeImpl child : mChildren) {
            text.append(child.getTextContent());
        }
        return text.toString();
    }

    public void setTextContent(String textContent) throws DOMException {
        throw unsupported();
    }

    public boolean isSameNode(Node other) {
        return this == other;
    }

    public String lookupPrefix(String namespaceURI) {
        return null;
    }

    public boolean isDefaultNamespace(String namespaceURI) {
        return namespaceURI == null;
    }

    public String lookupNamespaceURI(String prefix) {
        return null;
    }

    public boolean isEqualNode(Node arg) {
        return this == arg;
    }

    public Object getFeature(String feature, String version) {
        return null;
    }

    public Object setUserData(String key, Object data, UserDataHandler handler) {
        if (mUserData == null) {
            mUserData = new HashMap<String, Object>();
        }
        return mUserData.put(key, data);
    }

    public Object getUserData(String key) {
        return mUserData == null ? null : mUserData.get(key);
    }
}
