package com.welrerio.sync.service;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Base64;

import com.welrerio.common.transport.SimpleHttpClient;
import com.welrerio.sync.client.vdata.PimSyncmlInterface;
import com.welrerio.sync.client.vdata.card.ContactOperator;
import com.welrerio.sync.client.vdata.card.ContactStruct;
import com.welrerio.sync.ds.datastore.contacts.ContactsInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One SyncML DS 1.2 session for the contacts of the com.welrerio account, three messages long:
 * the alert with the anchors (the server may turn a two-way sync into a slow one, 201), the
 * client's changes (Replace for each changed contact under its raw contact id, Delete for
 * deleted ones; every contact on a slow sync) answered with statuses and the server's changes,
 * and the statuses with the map of the contacts the server added. The server's items are written
 * as sync adapter so they are not sent back; the sent contacts are marked clean at the end.
 */
class SyncMLSession {
    static final String CONTENT_TYPE = "application/vnd.syncml+xml";
    static final int PHASE_CONNECT = 1, PHASE_ALERTED = 2, PHASE_SEND = 3, PHASE_RECEIVE = 4,
            PHASE_MAP = 5, PHASE_DONE = 6;

    interface PhaseListener {
        void onPhase(int phase);
    }

    /** Counts written to the sync log: index 0..5 client add/addFail/del/delFail/modify/modifyFail, 6..11 server. */
    final int[] counts = new int[12];
    int syncMode;

    private final ContentResolver mResolver;
    private final ContactsInterface mStore;
    private final PimSyncmlInterface mConverter;
    private final Account mAccount;
    private final String mServerUrl;
    private final String mRemoteUri;
    private final String mDeviceId;
    private final String mCredential;
    private final String mSessionId = String.valueOf(System.currentTimeMillis() % 100000);
    private int mCmdId;

    SyncMLSession(ContentResolver resolver, ContactsInterface store, Account account, String serverUrl,
            String remoteUri, String deviceId, String user, String password) {
        mResolver = resolver;
        mStore = store;
        mConverter = store.getConverter();
        mAccount = account;
        mServerUrl = serverUrl;
        mRemoteUri = remoteUri;
        mDeviceId = deviceId;
        mCredential = Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
    }

    private static String esc(String s) {
        return TextUtils.htmlEncode(s == null ? "" : s);
    }

    private String cmd() {
        return "<CmdID>" + (++mCmdId) + "</CmdID>";
    }

    private Document post(int msgId, String body) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML><SyncHdr><VerDTD>1.2</VerDTD>"
                + "<VerProto>SyncML/1.2</VerProto><SessionID>" + mSessionId + "</SessionID><MsgID>" + msgId
                + "</MsgID><Target><LocURI>" + esc(mServerUrl) + "</LocURI></Target><Source><LocURI>"
                + esc(mDeviceId) + "</LocURI></Source><Cred><Meta><Type>syncml:auth-basic</Type></Meta><Data>"
                + mCredential + "</Data></Cred></SyncHdr><SyncBody>" + body + "<Final/></SyncBody></SyncML>";
        HttpPost post = new HttpPost(mServerUrl);
        ByteArrayEntity entity = new ByteArrayEntity(xml.getBytes("UTF-8"));
        entity.setContentType(CONTENT_TYPE);
        post.setEntity(entity);
        HttpResponse response = SimpleHttpClient.get().execute(post);
        byte[] reply = EntityUtils.toByteArray(response.getEntity());
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(reply));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    static String text(Element e, String tag) {
        NodeList list = e.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    /** The child elements of the SyncBody (or of a Sync) with that name. */
    static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static Element body(Document d) {
        return (Element) d.getElementsByTagName("SyncBody").item(0);
    }

    private Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    private String item(String target, String source, String data) {
        return "<Item>" + (target == null ? "" : "<Target><LocURI>" + esc(target) + "</LocURI></Target>")
                + (source == null ? "" : "<Source><LocURI>" + esc(source) + "</LocURI></Source>")
                + (data == null ? "" : "<Meta><Type>" + mStore.getMimeType() + "</Type></Meta><Data>" + esc(data)
                        + "</Data>")
                + "</Item>";
    }

    private String status(String msgRef, String cmdRef, String cmd, String ref, int code) {
        return "<Status>" + cmd() + "<MsgRef>" + msgRef + "</MsgRef><CmdRef>" + cmdRef + "</CmdRef><Cmd>" + cmd
                + "</Cmd>" + (ref == null ? "" : "<SourceRef>" + esc(ref) + "</SourceRef>") + "<Data>" + code
                + "</Data></Status>";
    }

    /**
     * Runs the session; returns 0 on success, else the failing SyncML status (or -1 for a
     * network or format error).
     */
    int run(int mode, long lastAnchor, long nextAnchor, PhaseListener listener) throws IOException {
        listener.onPhase(PHASE_CONNECT);
        Document r1 = post(1, "<Alert>" + cmd() + "<Data>" + mode + "</Data><Item><Target><LocURI>" + esc(mRemoteUri)
                + "</LocURI></Target><Source><LocURI>./contacts</LocURI></Source><Meta><Anchor><Last>" + lastAnchor
                + "</Last><Next>" + nextAnchor + "</Next></Anchor></Meta></Item></Alert>");
        for (Element s : children(body(r1), "Status")) {
            int code = Integer.parseInt(text(s, "Data"));
            if (code >= 300) {
                return code;
            }
        }
        List<Element> alerts = children(body(r1), "Alert");
        if (alerts.isEmpty()) {
            return -1;
        }
        syncMode = Integer.parseInt(text(alerts.get(0), "Data"));
        listener.onPhase(PHASE_ALERTED);

        // the client's changes
        List<long[]> sent = mStore.getItems(syncMode == 201);
        StringBuilder sync = new StringBuilder(status("1", text(alerts.get(0), "CmdID"), "Alert", null, 200));
        sync.append("<Sync>").append(cmd()).append("<Target><LocURI>").append(esc(mRemoteUri))
                .append("</LocURI></Target>")
                .append("<Source><LocURI>./contacts</LocURI></Source>");
        List<long[]> kept = new ArrayList<long[]>();
        for (long[] change : sent) {
            String luid = String.valueOf(change[0]);
            if (change[1] != 0) {
                sync.append("<Delete>").append(cmd()).append(item(null, luid, null)).append("</Delete>");
                kept.add(new long[] {change[0], change[1], mCmdId});
            } else {
                ContactStruct contact = ContactOperator.load(change[0], mResolver);
                if (contact != null) {
                    sync.append("<Replace>").append(cmd()).append(item(null, luid, mConverter.encode(contact)))
                            .append("</Replace>");
                    kept.add(new long[] {change[0], change[1], mCmdId});
                }
            }
        }
        sync.append("</Sync>");
        listener.onPhase(PHASE_SEND);
        Document r2 = post(2, sync.toString());
        for (Element s : children(body(r2), "Status")) {
            String cmd = text(s, "Cmd");
            int code = Integer.parseInt(text(s, "Data"));
            boolean ok = code < 300;
            if (!ok && ("Replace".equals(cmd) || "Delete".equals(cmd))) {
                String cmdRef = text(s, "CmdRef");
                for (int i = kept.size() - 1; i >= 0; i--) {
                    if (String.valueOf(kept.get(i)[2]).equals(cmdRef)) {
                        kept.remove(i);
                    }
                }
            }
            if ("Replace".equals(cmd) || "Add".equals(cmd)) {
                counts[!ok ? 11 : code == 201 ? 6 : 10]++;
            } else if ("Delete".equals(cmd)) {
                counts[ok ? 8 : 9]++;
            } else if ("SyncHdr".equals(cmd) && !ok) {
                return code;
            }
        }

        // the server's changes
        listener.onPhase(PHASE_RECEIVE);
        StringBuilder reply = new StringBuilder();
        StringBuilder map = new StringBuilder();
        for (Element serverSync : children(body(r2), "Sync")) {
            for (Node n = serverSync.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element) || "CmdID".equals(n.getNodeName()) || "Target".equals(n.getNodeName())
                        || "Source".equals(n.getNodeName())) {
                    continue;
                }
                Element command = (Element) n;
                Element item = (Element) command.getElementsByTagName("Item").item(0);
                int code = apply(command.getNodeName(), item, map);
                reply.append(status("2", text(command, "CmdID"), command.getNodeName(), null, code));
            }
        }
        listener.onPhase(PHASE_MAP);
        if (map.length() > 0) {
            reply.append("<Map>").append(cmd()).append("<Target><LocURI>").append(esc(mRemoteUri))
                    .append("</LocURI></Target>")
                    .append("<Source><LocURI>./contacts</LocURI></Source>").append(map).append("</Map>");
        }
        Document r3 = post(3, reply.toString());
        for (Element s : children(body(r3), "Status")) {
            int code = Integer.parseInt(text(s, "Data"));
            if (code >= 300) {
                return code;
            }
        }

        // what was sent is now on the server
        for (long[] change : kept) {
            Uri uri = asSyncAdapter(ContentUris.withAppendedId(RawContacts.CONTENT_URI, change[0]));
            if (change[1] != 0) {
                mResolver.delete(uri, null, null);
            } else {
                ContentValues clean = new ContentValues();
                clean.put(RawContacts.DIRTY, 0);
                mResolver.update(uri, clean, null, null);
            }
        }
        listener.onPhase(PHASE_DONE);
        return 0;
    }

    /** Writes one server command on the phone; returns its SyncML status. */
    private int apply(String command, Element item, StringBuilder map) {
        String data = text(item, "Data");
        if ("Add".equals(command)) {
            ContactStruct contact = mConverter.decode(data);
            if (contact == null) {
                counts[1]++;
                return 415;
            }
            String guid = text((Element) item.getElementsByTagName("Source").item(0), "LocURI");
            contact.setAccount(mAccount.name, mAccount.type);
            contact.setSourceID(guid);
            long id = ContactOperator.addWithNotSyncCaller(contact, mResolver);
            markClean(id);
            map.append("<MapItem><Target><LocURI>").append(esc(guid)).append("</LocURI></Target><Source><LocURI>")
                    .append(id).append("</LocURI></Source></MapItem>");
            counts[0]++;
            return 201;
        }
        long luid = Long.parseLong(text((Element) item.getElementsByTagName("Target").item(0), "LocURI"));
        if ("Delete".equals(command)) {
            boolean deleted = mResolver.delete(asSyncAdapter(ContentUris.withAppendedId(RawContacts.CONTENT_URI, luid)),
                    null, null) > 0;
            counts[deleted ? 2 : 3]++;
            return deleted ? 200 : 211;
        }
        ContactStruct contact = mConverter.decode(data);
        boolean updated = contact != null && ContactOperator.updateWithNotSyncCaller(luid, contact, mResolver);
        if (updated) {
            markClean(luid);
        }
        counts[updated ? 4 : 5]++;
        return updated ? 200 : 500;
    }

    private void markClean(long rawId) {
        ContentValues clean = new ContentValues();
        clean.put(RawContacts.DIRTY, 0);
        mResolver.update(asSyncAdapter(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId)), clean, null, null);
    }
}
