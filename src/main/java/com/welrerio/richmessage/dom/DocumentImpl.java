package com.welrerio.richmessage.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

import java.util.ArrayList;
import java.util.List;

/**
 * A document of elements only: its kind of document makes the elements (createElement), and it
 * holds one document element.
 */
public abstract class DocumentImpl extends NodeImpl implements Document {
    protected DocumentImpl() {
        super(null);
    }

    public abstract Element createElement(String tagName) throws DOMException;

    public short getNodeType() {
        return DOCUMENT_NODE;
    }

    public String getNodeName() {
        return "#document";
    }

    @Override
    public Document getOwnerDocument() {
        return null;
    }

    public Element getDocumentElement() {
        for (Node n = getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    public NodeList getElementsByTagName(String tagname) {
        List<Node> found = new ArrayList<Node>();
        ElementImpl.collect(this, tagname, found);
        return listOf(found);
    }

    public Element getElementById(String elementId) {
        NodeList all = getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (elementId.equals(e.getAttribute("id"))) {
                return e;
            }
        }
        return null;
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        return getElementsByTagName(localName);
    }

    public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
        return createElement(qualifiedName);
    }

    public DocumentType getDoctype() {
        return null;
    }

    public DOMImplementation getImplementation() {
        return null;
    }

    public DocumentFragment createDocumentFragment() {
        throw unsupported();
    }

    public Text createTextNode(String data) {
        throw unsupported();
    }

    public Comment createComment(String data) {
        throw unsupported();
    }

    public CDATASection createCDATASection(String data) throws DOMException {
        throw unsupported();
    }

    public ProcessingInstruction createProcessingInstruction(String target, String data)
            throws DOMException {
        throw unsupported();
    }

    public Attr createAttribute(String name) throws DOMException {
        throw unsupported();
    }

    public EntityReference createEntityReference(String name) throws DOMException {
        throw unsupported();
    }

    public Node importNode(Node importedNode, boolean deep) throws DOMException {
        throw unsupported();
    }

    public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
        throw unsupported();
    }

    public String getInputEncoding() {
        return null;
    }

    public String getXmlEncoding() {
        return null;
    }

    public boolean getXmlStandalone() {
        return false;
    }

    public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
    }

    public String getXmlVersion() {
        return "1.0";
    }

    public void setXmlVersion(String xmlVersion) throws DOMException {
    }

    public boolean getStrictErrorChecking() {
        return false;
    }

    public void setStrictErrorChecking(boolean strictErrorChecking) {
    }

    public String getDocumentURI() {
        return null;
    }

    public void setDocumentURI(String documentURI) {
    }

    public Node adoptNode(Node source) throws DOMException {
        throw unsupported();
    }

    public DOMConfiguration getDomConfig() {
        return null;
    }

    public void normalizeDocument() {
    }

    public Node renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException {
        throw unsupported();
    }
}
