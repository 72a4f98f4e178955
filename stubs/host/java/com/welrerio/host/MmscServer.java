/*
 * Stand-in for the operator's MMSC, the MMS relay that the app reaches over HTTP (the MMSC address
 * of the APN, or the mms_service_center setting). A small HTTP server on 127.0.0.1: every PDU
 * POSTed to it is kept; an m-send-req is stored under a new message id and answered with an
 * m-send-conf (OK; message-format-corrupt when it cannot be read; sending-address-unresolved when
 * it names no recipient, as To, Cc and Bcc are all empty). A GET of a stored message's
 * location serves it back as the m-retrieve-conf that its recipient fetches.
 * Point the app at it with the mms_service_center setting = url().
 */
package com.welrerio.host;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welrerio.richmessage.mms.pdu.GenericPdu;
import com.welrerio.richmessage.mms.pdu.PduComposer;
import com.welrerio.richmessage.mms.pdu.PduHeaders;
import com.welrerio.richmessage.mms.pdu.PduParser;
import com.welrerio.richmessage.mms.pdu.RetrieveConf;
import com.welrerio.richmessage.mms.pdu.SendReq;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MmscServer {
    private static final String MMS_TYPE = "application/vnd.wap.mms-message";
    private static final int RESPONSE_STATUS_FORMAT_CORRUPT = 0x83;
    private static final int RESPONSE_STATUS_ADDRESS_UNRESOLVED = 0xE3;

    private final Context context;
    private final HttpServer server;
    private final List<GenericPdu> received = Collections.synchronizedList(new ArrayList<GenericPdu>());
    /** message id -> the m-send-req stored under it */
    private final Map<String, SendReq> messages = Collections.synchronizedMap(new HashMap<String, SendReq>());

    public MmscServer(Context context) throws IOException {
        this.context = context;
        server = LoopbackServer.start("/mms", this::handle);
    }

    /** The MMSC address to give the app. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mms";
    }

    /** What the app has POSTed so far, read back, in order (null for what could not be read). */
    public List<GenericPdu> received() {
        return new ArrayList<GenericPdu>(received);
    }

    /** Stores an m-send-req as if a sender had sent it; gives the location its recipient fetches. */
    public String keep(SendReq req) {
        String id = "M" + (messages.size() + 1) + "-" + System.nanoTime();
        messages.put(id, req);
        return url() + "/" + id;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod())) {
            SendReq req = messages.get(path.substring(path.lastIndexOf('/') + 1));
            if (req == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            reply(exchange, new PduComposer(context, retrieveConf(path, req)).make());
            return;
        }
        byte[] data = readAll(exchange.getRequestBody());
        GenericPdu pdu = new PduParser(data).parse();
        received.add(pdu);
        if (data.length < 2 || (data[1] & 0xFF) != PduHeaders.MESSAGE_TYPE_SEND_REQ) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        String id = null;
        int status = RESPONSE_STATUS_FORMAT_CORRUPT;
        if (pdu instanceof SendReq && ((SendReq) pdu).getTo() == null && ((SendReq) pdu).getCc() == null
                && ((SendReq) pdu).getBcc() == null) {
            status = RESPONSE_STATUS_ADDRESS_UNRESOLVED;
        } else if (pdu instanceof SendReq) {
            id = keep((SendReq) pdu);
            id = id.substring(id.lastIndexOf('/') + 1);
            status = PduHeaders.RESPONSE_STATUS_OK;
        }
        byte[] tid = pdu == null ? new byte[0] : pdu.getPduHeaders().getTextString(PduHeaders.TRANSACTION_ID);
        reply(exchange, sendConf(tid, status, id));
    }

    /** m-send-conf: type, transaction id, version, response status and, when stored, message id. */
    private static byte[] sendConf(byte[] tid, int status, String id) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte) PduHeaders.MESSAGE_TYPE, (byte) PduHeaders.MESSAGE_TYPE_SEND_CONF,
                (byte) PduHeaders.TRANSACTION_ID });
        out.write(tid);
        out.write(new byte[] { 0, (byte) PduHeaders.MMS_VERSION, (byte) (PduHeaders.CURRENT_MMS_VERSION | 0x80),
                (byte) PduHeaders.RESPONSE_STATUS, (byte) status });
        if (id != null) {
            out.write(PduHeaders.MESSAGE_ID);
            out.write(id.getBytes());
            out.write(0);
        }
        return out.toByteArray();
    }

    private static RetrieveConf retrieveConf(String path, SendReq req) {
        RetrieveConf conf = new RetrieveConf();
        conf.setTransactionId(path.getBytes());
        conf.setMessageId(path.substring(path.lastIndexOf('/') + 1).getBytes());
        conf.setFrom(req.getFrom());
        conf.setTo(req.getTo());
        if (req.getSubject() != null) {
            conf.setSubject(req.getSubject());
        }
        conf.setDate(req.getDate() > 0 ? req.getDate() : System.currentTimeMillis() / 1000L);
        conf.setContentType(req.getContentType());
        conf.setBody(req.getBody());
        return conf;
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", MMS_TYPE);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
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
