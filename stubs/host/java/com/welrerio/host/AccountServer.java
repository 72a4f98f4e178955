/*
 * Stand-in for the account server (AccountClient: /account/profiles, /account/friends,
 * /account/update, /account/exchange_card), the contact service (ContactServiceClient:
 * /contact/changerequest, /contact/unconnected, /contact/ignore_suggestion, /contact/realnames)
 * and the data-mining server (ContactDataMiningService: /dm/contacts/relations/incircle|haveme),
 * on one small HTTP server on 127.0.0.1.
 * It keeps accounts (user id, session ticket, profile fields), friendships, whose cards each user
 * holds in the address book, each user's pending profile suggestion and unconnected contacts, and
 * answers from them; an unknown session gets the error reply {"error_code":..,"error_msg":..}.
 * An update merges the contact_info fields it is sent. A real name is the profile's first, middle
 * and last name. Point the clients at it with the system properties welrerio.account.server =
 * accountUrl(), welrerio.contact.server = contactUrl() and welrerio.dm.server = dmUrl().
 */
package com.welrerio.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountServer {
	private final HttpServer server;
	/** uid -> profile fields */
	private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	/** session -> uid */
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, String> suggestions = new HashMap<String, String>();
	private final Map<String, JSONArray> unconnected = new HashMap<String, JSONArray>();
	private final List<String> exchangeRequests = new ArrayList<String>();
	/** uid -> friends' uids */
	private final Map<String, List<String>> friends = new HashMap<String, List<String>>();
	/** uid -> uids whose cards the user holds in the address book */
	private final Map<String, List<String>> cards = new HashMap<String, List<String>>();

	public AccountServer() throws IOException {
		server = LoopbackServer.start("/", this::handle);
	}

	public String accountUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/account/";
	}

	public String contactUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/contact/";
	}

	public String dmUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/dm/";
	}

	public void stop() {
		server.stop(0);
	}

	/** An account with its session ticket and profile fields (contact_info as a JSON object). */
	public synchronized void addUser(String uid, String session, JSONObject profile) throws Exception {
		users.put(uid, profile.put("user_id", uid));
		if (session != null) {
			sessions.put(session, uid);
		}
	}

	public synchronized JSONObject user(String uid) {
		return users.get(uid);
	}

	public synchronized void setSuggestion(String uid, String suggestion) {
		suggestions.put(uid, suggestion);
	}

	public synchronized void addUnconnected(String uid, long contactId, String otherUid) throws Exception {
		if (!unconnected.containsKey(uid)) {
			unconnected.put(uid, new JSONArray());
		}
		unconnected.get(uid).put(new JSONObject().put("contact_id", contactId).put("welrerio_id", otherUid));
	}

	public synchronized void addFriends(String uid, String otherUid) {
		add(friends, uid, otherUid);
		add(friends, otherUid, uid);
	}

	/** The user holds the other's card in the address book. */
	public synchronized void addCard(String uid, String otherUid) {
		add(cards, uid, otherUid);
	}

	private static void add(Map<String, List<String>> relation, String uid, String otherUid) {
		if (!relation.containsKey(uid)) {
			relation.put(uid, new ArrayList<String>());
		}
		relation.get(uid).add(otherUid);
	}

	/** "session target" of each card exchange asked for. */
	public synchronized List<String> exchangeRequests() {
		return new ArrayList<String>(exchangeRequests);
	}

	private synchronized void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = LoopbackServer.params(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod())) {
			p.putAll(LoopbackServer.params(new String(readAll(ex.getRequestBody()), "UTF-8")));
		}
		if (path.startsWith("/contact/")) {
			String uid = p.get("uid");
			if (path.equals("/contact/changerequest")) {
				String s = suggestions.get(uid);
				send(ex, s == null ? "" : new JSONObject().put("changerequest_data", s).toString());
			} else if (path.equals("/contact/unconnected")) {
				JSONArray a = unconnected.get(uid);
				send(ex, a == null ? "[]" : a.toString());
			} else if (path.equals("/contact/ignore_suggestion")) {
				suggestions.remove(uid);
				send(ex, "{\"result\":\"true\"}");
			} else if (path.equals("/contact/realnames")) {
				JSONObject names = new JSONObject();
				for (String id : p.get("uids").split(",")) {
					JSONObject user = users.get(id);
					if (user != null) {
						names.put(id, (user.optString("first_name") + " " + user.optString("middle_name") + " "
								+ user.optString("last_name")).trim().replaceAll(" +", " "));
					}
				}
				send(ex, names.toString());
			} else {
				ex.sendResponseHeaders(404, -1);
			}
			return;
		}
		if (path.startsWith("/dm/contacts/relations/")) {
			// incircle/<uid>.json: whose cards the user holds; haveme/<uid>.json: who holds the user's
			String uid = path.substring(path.lastIndexOf('/') + 1, path.length() - ".json".length());
			JSONArray docs = new JSONArray();
			if (path.contains("/incircle/")) {
				for (String id : relation(cards, uid)) {
					docs.put(new JSONObject().put("borqsid", id));
				}
			} else {
				for (Map.Entry<String, List<String>> e : cards.entrySet()) {
					if (e.getValue().contains(uid)) {
						docs.put(new JSONObject().put("userid", e.getKey()));
					}
				}
			}
			send(ex, new JSONObject().put("response", new JSONObject().put("docs", docs)).toString());
			return;
		}
		String me = sessions.get(p.get("session"));
		if (me == null) {
			send(ex, "{\"error_code\":104,\"error_msg\":\"invalid session\"}");
		} else if (path.equals("/account/profiles")) {
			send(ex, profiles(java.util.Arrays.asList(p.get("uids").split(",")), p.get("columns")));
		} else if (path.equals("/account/friends")) {
			send(ex, profiles(relation(friends, p.get("uid")), p.get("columns")));
		} else if (path.equals("/account/update")) {
			JSONObject user = users.get(me);
			for (Map.Entry<String, String> e : p.entrySet()) {
				if (e.getKey().equals("contact_info")) {
					// fields not sent stay; a field sent empty is dropped
					JSONObject info = user.optJSONObject("contact_info");
					if (info == null) {
						user.put("contact_info", info = new JSONObject());
					}
					JSONObject sent = new JSONObject(e.getValue());
					for (java.util.Iterator<String> keys = sent.keys(); keys.hasNext();) {
						String key = keys.next();
						if (sent.getString(key).isEmpty()) {
							info.remove(key);
						} else {
							info.put(key, sent.getString(key));
						}
					}
				} else if (!e.getKey().equals("session")) {
					user.put(e.getKey(), e.getValue());
				}
			}
			send(ex, "{\"result\":\"true\"}");
		} else if (path.equals("/account/exchange_card")) {
			exchangeRequests.add(p.get("session") + " " + p.get("target"));
			send(ex, "{\"result\":\"true\"}");
		} else {
			ex.sendResponseHeaders(404, -1);
		}
	}

	private static List<String> relation(Map<String, List<String>> relation, String uid) {
		List<String> list = relation.get(uid);
		return list == null ? new ArrayList<String>() : list;
	}

	/** The known users among uids, each with the columns asked for ("" where a field is unset). */
	private String profiles(List<String> uids, String columns) throws Exception {
		JSONArray result = new JSONArray();
		for (String uid : uids) {
			JSONObject user = users.get(uid);
			if (user == null) {
				continue;
			}
			JSONObject o = new JSONObject();
			for (String column : columns.split(",")) {
				o.put(column, user.has(column) ? user.get(column) : "");
			}
			result.put(o);
		}
		return result.toString();
	}

	private static void send(HttpExchange ex, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		// an empty body goes chunked (length 0 here), so the client sees where it ends
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
