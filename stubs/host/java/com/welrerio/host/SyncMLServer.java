/*
 * Stand-in for the SyncML DS server that SyncMLService syncs the contacts with (its address is the
 * system property welrerio.syncml.server = url()). A small HTTP server on 127.0.0.1 that speaks
 * the three-message session of the client: alert with anchors (a client whose last anchor is not
 * the one the server kept gets a slow sync, 201), the client's Replace/Delete items answered with
 * statuses (201 when an item is new to the server) and the server's own changes, then the map of
 * the items the client added. It keeps, per user (basic credential user:password it was given),
 * the vCards under server ids, the map of client ids to server ids, and the changes made on the
 * server side that the client has not had yet.
 * It is also the web agent (Configuration.getWebAgentServerHost = webAgentUrl(), the system
 * property welrerio.webagent.server): GET /WebAgentServer/query with action query_change_count
 * (how many of those server-side changes are adds, deletes and updates), query_change_detail (the
 * changes, each with its mapping id "0:<client id>", ":" when the client has no copy, and the
 * contact in the servers' JSON) and query_contact (the contact of a mapping id, 404 when there is
 * none), for the user only.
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
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.NodeList;

public class SyncMLServer {
	private final HttpServer server;
	private final String user;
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
		this.user = user;
		credential = Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8"));
		server = LoopbackServer.start("/", ex -> {
			if (ex.getRequestURI().getPath().equals("/WebAgentServer/query")) {
				webAgent(ex);
			} else {
				handle(ex);
			}
		});
	}

	public String webAgentUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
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

	private synchronized void webAgent(HttpExchange ex) throws Exception {
		Map<String, String> p = LoopbackServer.params(ex.getRequestURI().getRawQuery());
		if (!user.equals(p.get("uid"))) {
			ex.sendResponseHeaders(403, -1);
			return;
		}
		String action = p.get("action");
		JSONObject data = new JSONObject();
		Map<String, String> clientIds = new HashMap<String, String>();
		for (Map.Entry<String, String> e : map.entrySet()) {
			clientIds.put(e.getValue(), e.getKey());
		}
		if (action.equals("query_contact")) {
			String id = map.get(p.get("mapping_id").substring("0:".length()));
			if (id == null || !items.containsKey(id)) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			data.put("contact", contact(items.get(id)).toString());
		} else {
			JSONArray added = new JSONArray(), deleted = new JSONArray(), updated = new JSONArray();
			for (String id : pending) {
				String clientId = clientIds.get(id);
				JSONObject change = new JSONObject().put("mapping_id", clientId == null ? ":" : "0:" + clientId)
						.put("contact", items.containsKey(id) ? contact(items.get(id)).toString() : "{}");
				(!items.containsKey(id) ? deleted : clientId == null ? added : updated).put(change);
			}
			boolean count = action.equals("query_change_count");
			data.put("added", count ? added.length() : added).put("deleted", count ? deleted.length() : deleted)
					.put("updated", count ? updated.length() : updated);
		}
		byte[] bytes = new JSONObject().put("action", action).put("data", data).toString().getBytes("UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.getResponseBody().close();
	}

	/** A vCard in the servers' JSON: name parts, phones and emails with the contacts provider's types. */
	private static JSONObject contact(String vcard) throws Exception {
		JSONObject contact = new JSONObject();
		JSONArray phones = new JSONArray(), emails = new JSONArray();
		for (String line : vcard.split("\r?\n")) {
			int colon = line.indexOf(':');
			String head = colon < 0 ? "" : line.substring(0, colon).toUpperCase();
			String value = line.substring(colon + 1);
			if (head.equals("N")) {
				String[] n = (value + ";;").split(";", -1);
				contact.put("last_name", n[0]).put("first_name", n[1]).put("middle_name", n[2]);
			} else if (head.startsWith("TEL")) {
				int type = head.contains("CELL") ? 2 : head.contains("HOME") ? 1 : head.contains("WORK") ? 3 : 7;
				phones.put(new JSONObject().put("type", type).put("value", value));
			} else if (head.startsWith("EMAIL")) {
				int type = head.contains("HOME") ? 1 : head.contains("WORK") ? 2 : 3;
				emails.put(new JSONObject().put("type", type).put("value", value));
			}
		}
		return contact.put("phones", phones).put("emails", emails);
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
