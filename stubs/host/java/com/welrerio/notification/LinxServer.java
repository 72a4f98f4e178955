// Stand-in for the IM ("linx") XMPP server that NotificationService logs in to: a small XMPP
// server on 127.0.0.1 with SASL PLAIN, resource binding, sessions, an empty roster, capability
// presence ("cap_N") and message routing between the users it holds; rosters and presence of
// friends, and the custom IQs (usersomefriends, userfriends, grouplist, groupinfo, quitgroup)
// answered from its own users, friends and groups; group chat rooms (a subset of XEP-0045 at
// conference.<domain>) whose members are the groups'.
package com.welrerio.notification;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

public class LinxServer {
    static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";

    final String domain;
    private final ServerSocket mSocket;
    /** Users by id: password, login names (phone or email) and friends. */
    final Map<String, User> users = new ConcurrentHashMap<String, User>();
    /** Groups by id: member to role, in the order they joined. */
    final Map<String, Map<String, String>> groups = new ConcurrentHashMap<String, Map<String, String>>();
    /** Capability each user last reported in its presence. */
    final Map<String, Integer> capabilities = new ConcurrentHashMap<String, Integer>();
    final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    private final AtomicInteger mIds = new AtomicInteger();
    static final String MUC_USER = "http://jabber.org/protocol/muc#user";
    /** Occupants of each room by nick. */
    final Map<String, Map<String, Session>> rooms = new ConcurrentHashMap<String, Map<String, Session>>();

    public LinxServer(String domain) throws IOException {
        this.domain = domain;
        mSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread("linx-accept") {
            public void run() {
                while (!mSocket.isClosed()) {
                    try {
                        Session s = new Session(mSocket.accept());
                        sessions.add(s);
                        new Thread(s, "linx-session").start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return mSocket.getLocalPort();
    }

    static class User {
        String password;
        List<String> names = new ArrayList<String>();
        List<String> friends = new CopyOnWriteArrayList<String>();
    }

    public void addUser(String id, String password, String... loginNames) {
        User u = new User();
        u.password = password;
        u.names.addAll(java.util.Arrays.asList(loginNames));
        users.put(id, u);
    }

    public void addFriends(String a, String b) {
        users.get(a).friends.add(b);
        users.get(b).friends.add(a);
    }

    public void addGroup(String groupId, String owner, String... members) {
        Map<String, String> group = new LinkedHashMap<String, String>();
        group.put(owner, "owner");
        for (String m : members) {
            group.put(m, "member");
        }
        groups.put(groupId, java.util.Collections.synchronizedMap(group));
    }

    /** The id of the user known by this id or login name, or null. */
    String idOf(String name) {
        if (users.containsKey(name)) {
            return name;
        }
        for (Map.Entry<String, User> e : users.entrySet()) {
            if (e.getValue().names.contains(name)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** A friend entry; the client reads its attributes by position: id, presence, ip, capability. */
    Node friend(String ns, String id) {
        List<Session> online = find(id + "@" + domain);
        Integer cap = capabilities.get(id);
        return new Node("friend", ns).attr("id", id).attr("presence", online.isEmpty() ? "0" : "1")
                .attr("ip", online.isEmpty() ? "" : online.get(0).mClient.getInetAddress().getHostAddress())
                .attr("capability", String.valueOf(cap == null ? 0 : cap));
    }

    public void stop() throws IOException {
        mSocket.close();
        for (Session s : sessions) {
            s.close();
        }
    }

    /** Sessions bound to the bare or full JID. */
    List<Session> find(String jid) {
        List<Session> found = new ArrayList<Session>();
        for (Session s : sessions) {
            if (s.jid != null && (jid.equals(s.jid) || jid.equals(s.bare()))) {
                found.add(s);
            }
        }
        return found;
    }

    /** One element read from a stream, with its attributes in the order they came. */
    static class Node {
        final String name;
        final String ns;
        final Map<String, String> attrs = new LinkedHashMap<String, String>();
        final List<Object> children = new ArrayList<Object>();

        Node(String name, String ns) {
            this.name = name;
            this.ns = ns;
        }

        Node attr(String key, String value) {
            if (value != null) {
                attrs.put(key, value);
            }
            return this;
        }

        Node add(Object child) {
            children.add(child);
            return this;
        }

        Node child(String childName) {
            for (Object c : children) {
                if (c instanceof Node && ((Node) c).name.equals(childName)) {
                    return (Node) c;
                }
            }
            return null;
        }

        String text() {
            StringBuilder b = new StringBuilder();
            for (Object c : children) {
                if (c instanceof String) {
                    b.append(c);
                }
            }
            return b.toString();
        }

        static Node read(XmlPullParser p) throws Exception {
            Node n = new Node(p.getName(), p.getNamespace());
            for (int i = 0; i < p.getAttributeCount(); i++) {
                String prefix = p.getAttributePrefix(i);
                n.attrs.put(prefix == null ? p.getAttributeName(i) : prefix + ":" + p.getAttributeName(i),
                        p.getAttributeValue(i));
            }
            while (true) {
                int ev = p.next();
                if (ev == XmlPullParser.START_TAG) {
                    n.children.add(read(p));
                } else if (ev == XmlPullParser.TEXT) {
                    n.children.add(p.getText());
                } else if (ev == XmlPullParser.END_TAG) {
                    return n;
                }
            }
        }

        void write(StringBuilder b, String parentNs) {
            b.append('<').append(name);
            if (ns != null && !ns.isEmpty() && !ns.equals(parentNs)) {
                b.append(" xmlns=\"").append(escape(ns)).append('"');
            }
            for (Map.Entry<String, String> a : attrs.entrySet()) {
                b.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
            }
            if (children.isEmpty()) {
                b.append("/>");
                return;
            }
            b.append('>');
            for (Object c : children) {
                if (c instanceof Node) {
                    ((Node) c).write(b, ns);
                } else {
                    b.append(escape((String) c));
                }
            }
            b.append("</").append(name).append('>');
        }

        public String toString() {
            StringBuilder b = new StringBuilder();
            write(b, "jabber:client");
            return b.toString();
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One client connection. */
    class Session implements Runnable {
        private final Socket mClient;
        private Writer mOut;
        String user;
        String jid;
        /** The last presence this client broadcast. */
        Node presence;

        Session(Socket client) {
            mClient = client;
        }

        String bare() {
            return user + "@" + domain;
        }

        synchronized void send(String xml) {
            try {
                mOut.write(xml);
                mOut.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            if (!sessions.remove(this)) {
                return;
            }
            for (Map.Entry<String, Map<String, Session>> room : rooms.entrySet()) {
                for (Map.Entry<String, Session> o : room.getValue().entrySet()) {
                    if (o.getValue() == this) {
                        room.getValue().remove(o.getKey());
                        for (Session s : room.getValue().values()) {
                            s.send(occupantPresence(room.getKey(), o.getKey(), "unavailable", null).toString());
                        }
                    }
                }
            }
            if (presence != null) {
                Node gone = new Node("presence", "jabber:client").attr("type", "unavailable").attr("from", jid);
                for (String f : users.get(user).friends) {
                    for (Session s : find(f + "@" + domain)) {
                        s.send(gone.toString());
                    }
                }
            }
            try {
                mClient.close();
            } catch (IOException e) {
                // already closed
            }
        }

        public void run() {
            try {
                mOut = new OutputStreamWriter(mClient.getOutputStream(), StandardCharsets.UTF_8);
                XmlPullParser p = new MXParser();
                p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                p.setInput(new InputStreamReader(mClient.getInputStream(), StandardCharsets.UTF_8));
                for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                    if (ev == XmlPullParser.START_TAG) {
                        if ("stream".equals(p.getName())) {
                            openStream();
                        } else {
                            handle(Node.read(p));
                        }
                    } else if (ev == XmlPullParser.END_TAG && "stream".equals(p.getName())) {
                        send("</stream:stream>");
                        break;
                    }
                }
            } catch (Exception e) {
                // the client went away
            }
            close();
        }

        private void openStream() {
            String features = user == null
                    ? "<mechanisms xmlns=\"" + SASL + "\"><mechanism>PLAIN</mechanism></mechanisms>"
                    : "<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/>"
                            + "<session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>";
            send("<?xml version=\"1.0\"?><stream:stream xmlns=\"jabber:client\""
                    + " xmlns:stream=\"http://etherx.jabber.org/streams\" id=\"linx" + mIds.incrementAndGet()
                    + "\" from=\"" + domain + "\" version=\"1.0\"><stream:features>" + features
                    + "</stream:features>");
        }

        private void handle(Node n) {
            if ("auth".equals(n.name)) {
                // PLAIN: authzid NUL authcid NUL password
                String[] parts = new String(Base64.getDecoder().decode(n.text().trim()),
                        StandardCharsets.UTF_8).split("\0", -1);
                if (parts.length == 3 && users.containsKey(parts[1])
                        && parts[2].equals(users.get(parts[1]).password)) {
                    user = parts[1];
                    send("<success xmlns=\"" + SASL + "\"/>");
                } else {
                    send("<failure xmlns=\"" + SASL + "\"><not-authorized/></failure>");
                }
            } else if (user == null) {
                close();
            } else if (n.attrs.get("to") != null && n.attrs.get("to").contains("@conference.")) {
                String to = n.attrs.get("to");
                int slash = to.indexOf('/');
                muc(n, to.substring(0, to.indexOf('@')), slash < 0 ? null : to.substring(slash + 1));
            } else if ("iq".equals(n.name)) {
                handleIq(n);
            } else if ("presence".equals(n.name) && n.attrs.get("to") == null) {
                Node status = n.child("status");
                if (status != null && status.text().startsWith("cap_")) {
                    capabilities.put(user, Integer.valueOf(status.text().substring(4)));
                }
                n.attrs.put("from", jid);
                boolean first = presence == null;
                presence = n;
                for (String f : users.get(user).friends) {
                    for (Session s : find(f + "@" + domain)) {
                        s.send(n.toString());
                        if (first && s.presence != null) {
                            send(s.presence.toString());
                        }
                    }
                }
            } else if ("message".equals(n.name)) {
                route(n);
            }
        }

        private void handleIq(Node iq) {
            String type = iq.attrs.get("type");
            Node child = (Node) firstNode(iq);
            Node reply = new Node("iq", "jabber:client").attr("type", "result").attr("id", iq.attrs.get("id"));
            if (child != null && "bind".equals(child.name)) {
                Node res = child.child("resource");
                jid = bare() + "/" + (res != null ? res.text() : "linx" + mIds.incrementAndGet());
                reply.add(new Node("bind", child.ns).add(new Node("jid", child.ns).add(jid)));
            } else if (child != null && "session".equals(child.name)) {
                // nothing to set up
            } else if (child != null && "jabber:iq:roster".equals(child.ns) && "get".equals(type)) {
                Node query = new Node("query", child.ns);
                for (String f : users.get(user).friends) {
                    query.add(new Node("item", child.ns).attr("jid", f + "@" + domain).attr("name", f)
                            .attr("subscription", "both"));
                }
                reply.add(query);
            } else if (child != null && child.ns.startsWith("com") && "get".equals(type)) {
                reply.add(welrerioIq(child));
            } else if ("get".equals(type) || "set".equals(type)) {
                reply = new Node("iq", "jabber:client").attr("type", "error").attr("id", iq.attrs.get("id"))
                        .add(new Node("error", "jabber:client").attr("type", "cancel")
                                .add(new Node("service-unavailable", "urn:ietf:params:xml:ns:xmpp-stanzas")));
            } else {
                return;
            }
            send(reply.toString());
        }

        String roomJid(String room) {
            return room + "@conference." + domain;
        }

        Node occupantPresence(String room, String nick, String type, String status) {
            Node x = new Node("x", MUC_USER).add(new Node("item", MUC_USER).attr("affiliation", "member")
                    .attr("role", type == null ? "participant" : "none"));
            if (status != null) {
                x.add(new Node("status", MUC_USER).attr("code", status));
            }
            return new Node("presence", "jabber:client").attr("from", roomJid(room) + "/" + nick)
                    .attr("type", type).add(x);
        }

        /** Presence, messages and IQs sent to a room. */
        private void muc(Node n, String room, String nick) {
            Map<String, Session> occupants = rooms.get(room);
            String type = n.attrs.get("type");
            if ("presence".equals(n.name) && "unavailable".equals(type) && occupants != null) {
                leave(room, nick, null);
            } else if ("presence".equals(n.name) && nick != null && type == null) {
                boolean created = occupants == null;
                if (created) {
                    occupants = new ConcurrentHashMap<String, Session>();
                    rooms.put(room, occupants);
                    addGroup(room, user);
                }
                for (String other : occupants.keySet()) {
                    send(occupantPresence(room, other, null, null).toString());
                }
                occupants.put(nick, this);
                if (groups.get(room) != null && !groups.get(room).containsKey(user)) {
                    groups.get(room).put(user, "member");
                }
                for (Map.Entry<String, Session> o : occupants.entrySet()) {
                    o.getValue().send(occupantPresence(room, nick, null,
                            created && o.getValue() == this ? "201" : null).toString());
                }
            } else if ("message".equals(n.name) && "groupchat".equals(type) && occupants != null) {
                n.attrs.put("from", roomJid(room) + "/" + user);
                for (Session s : occupants.values()) {
                    s.send(n.toString());
                }
            } else if ("message".equals(n.name) && n.child("x") != null && n.child("x").child("invite") != null) {
                String invitee = n.child("x").child("invite").attrs.get("to");
                if (groups.get(room) != null) {
                    groups.get(room).put(invitee.substring(0, invitee.indexOf('@')), "member");
                }
                Node invite = new Node("message", "jabber:client").attr("from", roomJid(room)).attr("to", invitee)
                        .add(new Node("x", MUC_USER).add(new Node("invite", MUC_USER).attr("from", jid)));
                for (Session s : find(invitee)) {
                    s.send(invite.toString());
                }
            } else if ("iq".equals(n.name)) {
                mucIq(n, room, occupants);
            }
        }

        private void leave(String room, String nick, String status) {
            Map<String, Session> occupants = rooms.get(room);
            Session gone = occupants.get(nick);
            if (gone == null) {
                return;
            }
            for (Session s : occupants.values()) {
                s.send(occupantPresence(room, nick, "unavailable", status).toString());
            }
            occupants.remove(nick);
        }

        private void mucIq(Node iq, String room, Map<String, Session> occupants) {
            Node q = (Node) firstNode(iq);
            Node reply = new Node("iq", "jabber:client").attr("type", "result").attr("id", iq.attrs.get("id"))
                    .attr("from", iq.attrs.get("to"));
            if (occupants == null) {
                reply.attrs.put("type", "error");
                reply.add(new Node("error", "jabber:client").attr("type", "cancel")
                        .add(new Node("item-not-found", "urn:ietf:params:xml:ns:xmpp-stanzas")));
            } else if (q.ns.endsWith("#owner") && q.child("destroy") != null) {
                for (String nick : occupants.keySet()) {
                    leave(room, nick, null);
                }
                rooms.remove(room);
                groups.remove(room);
            } else if (q.ns.endsWith("#admin") && q.child("item") != null) {
                String nick = q.child("item").attrs.get("nick");
                leave(room, nick, "307");
                if (groups.get(room) != null) {
                    groups.get(room).remove(nick);
                }
            } else if (q.ns.endsWith("disco#info")) {
                String form = "jabber:x:data";
                reply.add(new Node("query", q.ns)
                        .add(new Node("identity", q.ns).attr("category", "conference").attr("type", "text")
                                .attr("name", room))
                        .add(new Node("feature", q.ns).attr("var", "http://jabber.org/protocol/muc"))
                        .add(new Node("x", form).attr("type", "result")
                                .add(new Node("field", form).attr("var", "FORM_TYPE").attr("type", "hidden")
                                        .add(new Node("value", form).add("http://jabber.org/protocol/muc#roominfo")))
                                .add(new Node("field", form).attr("var", "muc#roominfo_occupants")
                                        .add(new Node("value", form).add(String.valueOf(occupants.size()))))));
            }
            send(reply.toString());
        }

        /** Answers one of the welrerio IQs from the users, friends and groups held. */
        private Node welrerioIq(Node q) {
            Node answer = new Node(q.name, q.ns);
            List<String> args = new ArrayList<String>();
            for (Object c : q.children) {
                if (c instanceof Node) {
                    args.add(((Node) c).text());
                }
            }
            if ("usersomefriends".equals(q.name)) {
                for (String name : args) {
                    String id = idOf(name);
                    if (id != null) {
                        answer.add(friend(q.ns, id));
                    }
                }
            } else if ("userfriends".equals(q.name) && users.containsKey(args.get(0))) {
                for (String f : users.get(args.get(0)).friends) {
                    answer.add(friend(q.ns, f));
                }
            } else if ("grouplist".equals(q.name)) {
                for (Map.Entry<String, Map<String, String>> g : groups.entrySet()) {
                    String role = g.getValue().get(args.get(0));
                    if (role != null) {
                        answer.add(new Node("group", q.ns).attr("id", g.getKey()).attr("role", role));
                    }
                }
            } else if ("groupinfo".equals(q.name) && groups.containsKey(args.get(0))) {
                for (String m : groups.get(args.get(0)).keySet()) {
                    answer.add(new Node("member", q.ns).add(m));
                }
            } else if ("quitgroup".equals(q.name) && groups.containsKey(args.get(0))) {
                groups.get(args.get(0)).remove(args.get(1));
            }
            return answer;
        }

        private Object firstNode(Node n) {
            for (Object c : n.children) {
                if (c instanceof Node) {
                    return c;
                }
            }
            return null;
        }

        /** Delivers a message to the sessions of its addressee, or bounces it when none is online. */
        private void route(Node message) {
            String to = message.attrs.get("to");
            message.attrs.put("from", jid);
            List<Session> targets = to == null ? new ArrayList<Session>() : find(to);
            for (Session s : targets) {
                s.send(message.toString());
            }
            if (targets.isEmpty() && !"error".equals(message.attrs.get("type"))) {
                Node error = new Node("message", "jabber:client").attr("type", "error")
                        .attr("id", message.attrs.get("id")).attr("from", to).attr("to", jid)
                        .add(new Node("error", "jabber:client").attr("type", "cancel")
                                .add(new Node("service-unavailable", "urn:ietf:params:xml:ns:xmpp-stanzas")));
                send(error.toString());
            }
        }
    }
}
