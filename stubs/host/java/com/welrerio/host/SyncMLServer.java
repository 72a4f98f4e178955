/*
 * Stand-in for the SyncML DS server that SyncMLService syncs the contacts with (its address is the
 * system property welrerio.syncml.server = url()). A small HTTP server on 127.0.0.1 that speaks
 * the three-message session of the client: alert with anchors (a client whose last anchor is not
 * the one the server kept gets a slow sync, 201), the client's Replace/Delete items answered with
 * statuses (201 when an item is new to the server) and the server's own changes, then the map of
 * the items the client added. It keeps, per user (basic credential user:password it was given),
 * the vCards under server ids, the map of client ids to server ids, and the changes made on the
 * server side that the client has not had yet.
 */
package com.welrerio.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SyncMLServer {
	private final HttpServer server;
	private final String credential;
	/** server id -> vCard */
	private final Map<String, String> items = new LinkedHashMap<String, String>();
	/** client id -> server id */
	private final Map<String, String> map = new HashMap<String, String>();
	/** server ids changed (or, when no longer in items, deleted) on the server since the last sync */
	private final Set<String> pending = new LinkedHashSet<String>();
	private String anchor = "0";
	private String nextAnchor;
	private int nextId = 1;

	public SyncMLServer(String user, String password) throws IOException {
		credential = Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8"));
		server = LoopbackServer.start("/syncml", this::handle);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/syncml";
	}

	public void stop() {
		server.stop(0);
	}

	/** A contact made on the server side (another device); returns its server id. */
	public synchronized String addContact(String vcard) {
		String id = "s" + nextId++;
		items.put(id, vcard);
		pending.add(id);
		return id;
	}

	/** The vCard the server holds for a client id, or null. */
	public synchronized String contactOf(String clientId) {
		String id = map.get(clientId);
		return id == null ? null : items.get(id);
	}

	public synchronized int size() {
		return items.size();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String text(Element e, String tag) {
		NodeList list = e.getElementsByTagName(tag);
		return list.getLength() == 0 ? null : list.item(0).getTextContent();
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tag == null || tag.equals(n.getNodeName()))) {
				result.add((Element) n);
			}
		}
		return result;
	}

	private int cmdId;

	private String status(String msgRef, String cmdRef, String cmd, int code) {
		return "<Status><CmdID>" + (++cmdId) + "</CmdID><MsgRef>" + msgRef + "</MsgRef><CmdRef>" + cmdRef
				+ "</CmdRef><Cmd>" + cmd + "</Cmd><Data>" + code + "</Data></Status>";
	}

	private synchronized void handle(HttpExchange ex) throws Exception {
		Document req = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ex.getRequestBody());
		Element hdr = (Element) req.getElementsByTagName("SyncHdr").item(0);
		Element body = (Element) req.getElementsByTagName("SyncBody").item(0);
		String msgId = text(hdr, "MsgID");
		cmdId = 0;
		StringBuilder out = new StringBuilder();
		if (!credential.equals(text(hdr, "Data"))) {
			out.append(status(msgId, "0", "SyncHdr", 401));
			reply(ex, hdr, out);
			return;
		}
		out.append(status(msgId, "0", "SyncHdr", msgId.equals("1") ? 212 : 200));
		for (Element alert : children(body, "Alert")) {
			String last = text(alert, "Last");
			nextAnchor = text(alert, "Next");
			int mode = last.equals(anchor) ? Integer.parseInt(text(alert, "Data")) : 201;
			out.append(status(msgId, text(alert, "CmdID"), "Alert", 200));
			out.append("<Alert><CmdID>").append(++cmdId).append("</CmdID><Data>").append(mode)
					.append("</Data><Item><Target><LocURI>./contacts</LocURI></Target><Source><LocURI>contacts"
							+ "</LocURI></Source></Item></Alert>");
			if (mode == 201) {
				// the client sends everything; everything it does not have comes down
				pending.clear();
				pending.addAll(items.keySet());
				pending.removeAll(map.values());
			}
		}
		for (Element sync : children(body, "Sync")) {
			out.append(status(msgId, text(sync, "CmdID"), "Sync", 200));
			for (Element command : children(sync, null)) {
				String name = command.getNodeName();
				if (!name.equals("Replace") && !name.equals("Add") && !name.equals("Delete")) {
					continue;
				}
				Element item = (Element) command.getElementsByTagName("Item").item(0);
				String clientId = text((Element) item.getElementsByTagName("Source").item(0), "LocURI");
				String id = map.get(clientId);
				int code;
				if (name.equals("Delete")) {
					code = id != null && items.remove(id) != null ? 200 : 211;
					map.remove(clientId);
					pending.remove(id);
				} else {
					code = id == null ? 201 : 200;
					if (id == null) {
						id = "s" + nextId++;
						map.put(clientId, id);
					}
					items.put(id, text(item, "Data"));
					pending.remove(id);
				}
				out.append(status(msgId, text(command, "CmdID"), name, code));
			}
			out.append("<Sync><CmdID>").append(++cmdId).append("</CmdID><Target><LocURI>./contacts</LocURI></Target>")
					.append("<Source><LocURI>contacts</LocURI></Source>");
			Map<String, String> clientIds = new HashMap<String, String>();
			for (Map.Entry<String, String> e : map.entrySet()) {
				clientIds.put(e.getValue(), e.getKey());
			}
			for (String id : pending) {
				String clientId = clientIds.get(id);
				String vcard = items.get(id);
				if (vcard == null && clientId != null) {
					out.append("<Delete><CmdID>").append(++cmdId).append("</CmdID><Item><Target><LocURI>")
							.append(clientId).append("</LocURI></Target></Item></Delete>");
					map.remove(clientId);
				} else if (vcard != null) {
					String name = clientId == null ? "Add" : "Replace";
					out.append('<').append(name).append("><CmdID>").append(++cmdId).append("</CmdID><Item>")
							.append(clientId == null ? "<Source><LocURI>" + id + "</LocURI></Source>"
									: "<Target><LocURI>" + clientId + "</LocURI></Target>")
							.append("<Data>").append(esc(vcard)).append("</Data></Item></").append(name).append('>');
				}
			}
			pending.clear();
			out.append("</Sync>");
		}
		for (Element m : children(body, "Map")) {
			for (Element mapItem : children(m, "MapItem")) {
				map.put(text((Element) mapItem.getElementsByTagName("Source").item(0), "LocURI"),
						text((Element) mapItem.getElementsByTagName("Target").item(0), "LocURI"));
			}
			out.append(status(msgId, text(m, "CmdID"), "Map", 200));
		}
		if (msgId.equals("3")) {
			anchor = nextAnchor;
		}
		reply(ex, hdr, out);
	}

	private void reply(HttpExchange ex, Element hdr, StringBuilder body) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML><SyncHdr><VerDTD>1.2</VerDTD>"
				+ "<VerProto>SyncML/1.2</VerProto><SessionID>" + text(hdr, "SessionID") + "</SessionID><MsgID>"
				+ text(hdr, "MsgID") + "</MsgID></SyncHdr><SyncBody>" + body + "<Final/></SyncBody></SyncML>";
		byte[] bytes = xml.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/vnd.syncml+xml");
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
