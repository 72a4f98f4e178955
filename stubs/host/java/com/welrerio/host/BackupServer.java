/*
 * Stand-in for the cloud backup server of syncclient (ConfigUtils' https address, paths /sync/...).
 * A small HTTP server on 127.0.0.1 that speaks the client's protocol: status, snapshot verify,
 * text and file backup, text and file restore (multipart reply for files), item count, config
 * backup and restore. It keeps what it is sent per ticket and bucket (the "url" the client names)
 * and answers from that. Tickets it was not given are refused with result -1.
 * Point the client at it with the system property syncclient.server.url = url().
 */
package com.welrerio.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class BackupServer {

	/** One stored item: its protocol fields (snapshot, category, name, path, ...) and its bytes. */
	static class Item {
		JSONObject meta;
		byte[] bytes;
	}

	private final HttpServer server;
	private final Set<String> tickets = new HashSet<String>();
	/** ticket + " " + bucket -> snapshot + "." + category -> item */
	private final Map<String, Map<String, Item>> buckets = new HashMap<String, Map<String, Item>>();
	/** ticket + " " + bucket + " " + subtype -> {version, subtype, stream} */
	private final Map<String, JSONObject> configs = new HashMap<String, JSONObject>();

	public BackupServer(String... validTickets) throws IOException {
		tickets.addAll(Arrays.asList(validTickets));
		server = LoopbackServer.start("/sync/", this::handle);
	}

	/** The base address to give the client. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/sync";
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/sync/status")) {
			send(ex, 200, "text/plain", "ok".getBytes("UTF-8"), false);
			return;
		}
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		boolean gzip = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"));
		String ticket = query.get("ticket");
		boolean file = "file".equals(ex.getRequestHeaders().getFirst("category"));
		boolean multipartIn = path.equals("/sync/snapshot/backup") && file;
		if (ticket == null || !tickets.contains(ticket)) {
			reply(ex, -1, null, gzip && !multipartIn);
			return;
		}
		if (path.equals("/sync/snapshot/request")) {
			reply(ex, 0, new JSONObject().put("count", bucket(ticket, query.get("url")).size()), gzip);
			return;
		}
		if (multipartIn) {
			backupFile(ex, ticket);
			return;
		}
		byte[] body = readAll(ex.getRequestBody());
		JSONObject req = new JSONObject(new String(gzip ? readAll(new GZIPInputStream(new ByteArrayInputStream(body))) : body, "UTF-8"));
		String url = ex.getRequestHeaders().getFirst("url");
		if (path.equals("/sync/snapshot/verify")) {
			reply(ex, 0, verify(bucket(ticket, req.optString("url")), req), gzip);
		} else if (path.equals("/sync/snapshot/backup")) {
			reply(ex, 0, backupText(bucket(ticket, url), req.getJSONArray("data")), gzip);
		} else if (path.equals("/sync/snapshot/restore") && file) {
			restoreFile(ex, bucket(ticket, url), req.getJSONArray("data").getJSONObject(0));
		} else if (path.equals("/sync/snapshot/restore")) {
			reply(ex, 0, restoreText(bucket(ticket, url), req.getJSONArray("data")), gzip);
		} else if (path.equals("/sync/config/backup")) {
			configs.put(ticket + " " + url + " " + req.optString("subtype"), req);
			reply(ex, 0, null, gzip);
		} else if (path.equals("/sync/config/restore")) {
			JSONObject config = configs.get(ticket + " " + url + " " + req.optString("subtype"));
			reply(ex, config == null ? -11 : 0, config, gzip);
		} else {
			reply(ex, -10, null, gzip);
		}
	}

	/**
	 * Backup (alert 300): code 0 when none of the offered items is stored, 1 with the missing ones,
	 * 2 when all are stored. Restore (alert 400): the stored items the client lacks; code 10 when
	 * the client has none of them, 11 when it has some, 12 when it lacks none.
	 */
	private JSONObject verify(Map<String, Item> stored, JSONObject req) throws Exception {
		JSONArray offered = req.optJSONArray("data");
		Set<String> offeredKeys = new HashSet<String>();
		JSONArray list = new JSONArray();
		for (int i = 0; offered != null && i < offered.length(); i++) {
			JSONObject s = offered.getJSONObject(i);
			String key = s.getString("snapshot") + "." + s.getInt("category");
			offeredKeys.add(key);
			if (!stored.containsKey(key)) {
				list.put(new JSONObject().put("snapshot", s.getString("snapshot")).put("category", s.getInt("category")));
			}
		}
		int code;
		if (req.getInt("alert") == 300) {
			code = list.length() == 0 ? 2 : list.length() == offeredKeys.size() ? 0 : 1;
		} else {
			list = new JSONArray();
			for (Map.Entry<String, Item> e : stored.entrySet()) {
				if (!offeredKeys.contains(e.getKey())) {
					list.put(new JSONObject().put("snapshot", e.getValue().meta.getString("snapshot"))
							.put("category", e.getValue().meta.getInt("category")));
				}
			}
			code = list.length() == 0 ? 12 : list.length() == stored.size() ? 10 : 11;
		}
		return new JSONObject().put("code", code).put("data", list);
	}

	private JSONObject backupText(Map<String, Item> stored, JSONArray data) throws Exception {
		JSONArray status = new JSONArray();
		for (int i = 0; i < data.length(); i++) {
			JSONObject in = data.getJSONObject(i);
			Item item = new Item();
			item.bytes = Base64.getDecoder().decode(in.optString("content"));
			in.remove("content");
			item.meta = in;
			stored.put(in.getString("snapshot") + "." + in.getInt("category"), item);
			status.put(new JSONObject().put("category", in.getInt("category"))
					.put("snapshot", in.getString("snapshot")).put("status", 1).put("reason", ""));
		}
		return new JSONObject().put("code", 0).put("data", status);
	}

	private JSONObject restoreText(Map<String, Item> stored, JSONArray data) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = 0; i < data.length(); i++) {
			JSONObject s = data.getJSONObject(i);
			Item item = stored.get(s.getString("snapshot") + "." + s.getInt("category"));
			if (item != null) {
				out.put(new JSONObject(item.meta.toString()).put("content", Base64.getEncoder().encodeToString(item.bytes)));
			}
		}
		return new JSONObject().put("code", 0).put("data", out);
	}

	/** Multipart upload: "__x__protocol" holds the item's JSON, the file part its bytes. */
	private void backupFile(final HttpExchange ex, String ticket) throws Exception {
		final byte[] body = readAll(ex.getRequestBody());
		FileItemIterator parts = new FileUpload().getItemIterator(new RequestContext() {
			public String getCharacterEncoding() { return "UTF-8"; }
			public String getContentType() { return ex.getRequestHeaders().getFirst("Content-Type"); }
			public int getContentLength() { return body.length; }
			public InputStream getInputStream() { return new ByteArrayInputStream(body); }
		});
		Item item = new Item();
		while (parts.hasNext()) {
			FileItemStream part = parts.next();
			byte[] bytes = readAll(part.openStream());
			if (part.isFormField() && part.getFieldName().equals("__x__protocol")) {
				item.meta = new JSONObject(new String(bytes, "UTF-8"));
			} else if (!part.isFormField()) {
				item.bytes = bytes;
			}
		}
		if (item.meta == null || item.bytes == null) {
			reply(ex, -3, null, false);
			return;
		}
		String key = item.meta.getString("snapshot") + "." + item.meta.getInt("category");
		bucket(ticket, ex.getRequestHeaders().getFirst("url")).put(key, item);
		reply(ex, 0, new JSONObject().put("code", 0).put("data", new JSONArray().put(new JSONObject()
				.put("category", 1).put("snapshot", item.meta.getString("snapshot")).put("status", 1))), false);
	}

	/** One file a request, as a plain multipart body: the item's JSON, then the file part. */
	private void restoreFile(HttpExchange ex, Map<String, Item> stored, JSONObject s) throws Exception {
		Item item = stored.get(s.getString("snapshot") + "." + s.getInt("category"));
		if (item == null) {
			reply(ex, -11, null, false);
			return;
		}
		JSONObject meta = new JSONObject();
		for (String k : new String[] {"snapshot", "name", "path", "description", "properties"}) {
			meta.putOpt(k, item.meta.opt(k));
		}
		HttpEntity entity = MultipartEntityBuilder.create()
				.addTextBody("__x__protocol", meta.toString(), ContentType.create("text/plain", "UTF-8"))
				.addBinaryBody(item.meta.optString("path", "/"), item.bytes, ContentType.APPLICATION_OCTET_STREAM,
						item.meta.optString("name"))
				.build();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeTo(out);
		send(ex, 200, entity.getContentType().getValue(), out.toByteArray(), false);
	}

	private Map<String, Item> bucket(String ticket, String url) {
		String key = ticket + " " + url;
		Map<String, Item> b = buckets.get(key);
		if (b == null) {
			b = new LinkedHashMap<String, Item>();
			buckets.put(key, b);
		}
		return b;
	}

	/** The envelope {"result": r, "data": Base64 of the inner JSON}. */
	private void reply(HttpExchange ex, int result, JSONObject inner, boolean gzip) throws Exception {
		JSONObject env = new JSONObject().put("result", result);
		if (inner != null) {
			env.put("data", Base64.getEncoder().encodeToString(inner.toString().getBytes("UTF-8")));
		}
		send(ex, 200, "application/json", env.toString().getBytes("UTF-8"), gzip);
	}

	private void send(HttpExchange ex, int status, String type, byte[] body, boolean gzip) throws IOException {
		if (gzip) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			GZIPOutputStream z = new GZIPOutputStream(zipped);
			z.write(body);
			z.close();
			body = zipped.toByteArray();
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
