/*
 * Reads XML into DOM documents with loading of external entities and DTDs turned off, and offers
 * helpers over DOM nodes. These cover attribute lookup, splitting a comma-separated attribute into
 * trimmed values, and a simple slash-separated path lookup. Private helpers rebuild markup from a
 * node tree, escaping the five special characters through one lookup table, and collect the text
 * under a node.
 */
package com.welrerio.search.adapt;

import com.welrerio.search.util.BaseSearchException;
import com.welrerio.search.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtil {

	/**
	 * Characters escaped when serializing text and attribute values; all others are copied
	 * unchanged. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static HashMap<Character, String> _transferCharacters = new HashMap<Character, String>();

	static {
		_transferCharacters.put('<', "&lt;");
		_transferCharacters.put('>', "&gt;");
		_transferCharacters.put('&', "&amp;");
		_transferCharacters.put('\'', "&apos;");
		_transferCharacters.put('"', "&quot;");
	}

	/**
	 * get the node's attribute
	 */
	public static String getNodeAttribute(Node node, String name) {
		return getNodeAttribute(node, name, null);
	}

	/**
	 * get the node's attribute, or the default value if it is missing
	 */
	public static String getNodeAttribute(Node node, String name,
			String defaultValue) {
		// getAttributes is null for nodes other than elements, in which case the default is
		// returned.
		NamedNodeMap attrs = node.getAttributes();
		if (attrs != null) {
			Node attr = attrs.getNamedItem(name);
			if (attr != null) {
				defaultValue = attr.getNodeValue();
			}
		}

		return defaultValue;
	}

	/**
	 * get node's attributes. such as below content_type="xxx, xxx", result is :
	 * string array {xxx, xxx}
	 */
	public static String[] getNodeAttributes(Node node, String fieldName,
			String defaultValue) {

		// The attribute or the default is split on commas and each piece trimmed, so "title, name"
		// gives {"title","name"} and an empty value gives {""}. Callers must supply a non-null
		// default when the attribute may be absent, since the result is always split.
		String[] attributes = getNodeAttribute(node, fieldName, defaultValue)
				.split(",");

		for (int i = 0; i < attributes.length; i++) {
			attributes[i] = attributes[i].trim();
		}

		return attributes;
	}
	
	/**
	 * read from string stream to xml document
	 */
	public static Document parseDocument(String buffer) throws BaseSearchException {
		ByteArrayInputStream stream = new ByteArrayInputStream(StringUtil.getBytes(buffer));
		return parseDocument(stream);
	}
	
	/**
	 * read from xml stream to xml document
	 */
	public static Document parseDocument(InputStream stream) throws BaseSearchException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity handling is set on the factory before the builder is created, because a
			// builder takes the factory's settings at the moment it is made.
			disableExternalEntities(factory);
			return factory.newDocumentBuilder()
					.parse(stream);
		} catch (Exception e) {
			throw new BaseSearchException(e);
		}
	}

	/**
	 * keep the parser from loading external entities and DTDs
	 */
	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		// Each feature is set on its own so that a parser lacking one still receives the others.
		setFeatureQuietly(factory, "http://xml.org/sax/features/external-general-entities", false);
		setFeatureQuietly(factory, "http://xml.org/sax/features/external-parameter-entities", false);
		setFeatureQuietly(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Entity reference expansion is a standard factory property, so it needs no feature check.
		factory.setExpandEntityReferences(false);
	}

	/**
	 * features the parser doesn't know are skipped
	 */
	private static void setFeatureQuietly(DocumentBuilderFactory factory, String feature, boolean value) {
		try {
			factory.setFeature(feature, value);
		} catch (ParserConfigurationException e) {
		}
	}

	/**
	 * recursive for get all the string style to xml. include the other
	 * document's params
	 */
	private static void circle(NodeList list, StringBuilder sb) {
		// Elements are written with their attributes and children, and text nodes are escaped.
		// Comments, CDATA and processing instructions are dropped. A childless element is written
		// as an open and close pair, so <br/> becomes <br></br>.
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (isElementNode(node)) {
				String nodeName = node.getNodeName();
				sb.append("<" + nodeName + getElementAttrs(node) + ">");

				if (node.hasChildNodes() == true)
					circle(node.getChildNodes(), sb);
				sb.append("</" + nodeName + ">");
			} else if (node.getNodeType() == Node.TEXT_NODE) {
				// DOM text values hold the decoded characters, so they must be escaped again on
				// output.
				sb.append(getNormalizedValue(node));
			}
		}
	}

	/**
	 * judge if the node is an element
	 */
	public static boolean isElementNode(Node node) {
		return node.getNodeType() == Node.ELEMENT_NODE ? true : false;
	}

	private static String getNormalizedValue(Node node) {
		String value = node.getNodeValue();
		value = normalizeXMLString(value);
		return value;
	}

	private static String getDocumentType(Document doc) {
		StringBuilder sb = new StringBuilder();
		DocumentType type = doc.getDoctype();

		if (type == null) {
			return "";
		}

		String name = type.getName();
		String publicId = type.getPublicId();
		String systemId = type.getSystemId();

		if (name == null) {
			return "";
		}

		// A doctype named html with public id P and system id S gives <!DOCTYPE html PUBLIC "P"
		// "S">.
		sb.append("<!DOCTYPE " + name);
		sb.append(publicId == null ? "" : " PUBLIC \"" + publicId + "\"");
		sb.append(systemId == null ? "" : " \"" + systemId + "\"");
		sb.append(">");
		return sb.toString();
	}

	private static String getElementAttrs(Node node) {
		StringBuilder attrs = new StringBuilder();
		NamedNodeMap map = node.getAttributes();
		if (map != null) {
			// DOM does not promise attribute order in a NamedNodeMap, so the written order may
			// differ from the source.
			for (int i = 0; i < map.getLength(); i++) {
				Node attr = map.item(i);
				attrs.append(" " + attr.getNodeName() + "=\""
						+ getNormalizedValue(attr) + "\"");
			}
		}
		return attrs.toString();

	}

	private static String normalizeXMLString(String str) {
		StringBuilder builder = new StringBuilder();
		int len = str.length();

		// Each character is looked up in the table, and a missing entry means it is copied as is.
		// The input string must not be null.
		for (int i = 0; i < len; i++) {
			char original = str.charAt(i);
			String tranformed = _transferCharacters.get(original);
			if (tranformed != null) {
				builder.append(tranformed);
			} else {
				builder.append(original);
			}
		}
		return builder.toString();
	}

	private static String getXMLHeader(Document doc) {
		return "";
	}

	/*
	 * get the xpath value
	 */
	public static String xpathValue(Document doc, String xpath)
			throws BaseSearchException {
		if (xpath == null || xpath.length() < 1 || xpath.charAt(0) != '/') {
			throw new IllegalArgumentException();
		}
		// Splitting "/people/name" gives {"", "people", "name"}. Empty pieces, from the leading
		// slash or a doubled one, are skipped.
		String[] xpathPieces = xpath.split("/");
		Node curNode = (Node) doc;

		for (String xpathStep : xpathPieces) {
			if (xpathStep.length() == 0) {
				continue;
			}
			NodeList nodeList = curNode.getChildNodes();
			int j;
			// Each step moves to the first child whose name matches, ignoring case. If the loop
			// ends without a break, j equals the child count and the path is reported as missing.
			for (j = 0; j < nodeList.getLength(); j++) {
				if (xpathStep.equalsIgnoreCase(nodeList.item(j).getNodeName())) {
					curNode = nodeList.item(j);
					break;
				}
			}
			if (j == nodeList.getLength()) {
				throw new BaseSearchException("can't find the xpath : " + xpath);
			}
		}

		// Returns getNodeValue of the last matched node as DOM defines it for that type. Since DOM
		// names text nodes #text, a path such as /people/name/#text reaches the text child and
		// yields its content.
		return curNode.getNodeValue();
	}

	private static void getNodeContent(Node node, StringBuilder stringBuilder) {
		NodeList children = node.getChildNodes();
		int len = children.getLength();

		// Text is gathered depth-first from text nodes only, so <a>x<b>y</b>z</a> yields "xyz".
		// CDATA and comments are skipped.
		for (int i = 0; i < len; i++) {
			Node child = children.item(i);
			short type = child.getNodeType();
			if (type == Node.TEXT_NODE) {
				stringBuilder.append(child.getNodeValue());
			} else if (type == Node.ELEMENT_NODE) {
				getNodeContent(child, stringBuilder);
			}
		}
	}

	/**
	 * Parses a sample contact document and looks up /people/name, discarding the result.
	 */
	public static void main(String[] args) throws BaseSearchException {
		String xmlStr = " <people uri=\"content://contacts/people/9\" content_type=\"content\" mime=\"vnd.android.cursor.item/person\"><name content_type=\"title,name\">Andrew</name><last_time_contacted content_type=\"last_modified\"></last_time_contacted><notes content_type=\"highlight\"></notes><phones uri=\"phones\"><number content_type=\"highlight\">132123123</number><number_key>321321231</number_key><type>2</type></phones><contact_methods uri=\"contact_methods\"><data content_type=\"highlight\">123123</data><type>1</type><kind>1</kind></contact_methods></people>";
		Document doc = XMLUtil.parseDocument(xmlStr);
		xpathValue(doc, "/people/name");
	}
}
