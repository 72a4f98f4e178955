package com.welrerio.richmessage.transaction;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * One exchange with the MMSC that TransactionSettings names: a PDU goes to it by HTTP POST, a
 * message comes from its location by HTTP GET, through the APN's MMS proxy when one is set.
 * Runs on TransactionService's thread.
 */
abstract class Transaction {
    private static final String TAG = "Transaction";

    static final String MMS_CONTENT_TYPE = "application/vnd.wap.mms-message";
    private static final int TIMEOUT = 60 * 1000;

    protected final Context mContext;
    protected final TransactionSettings mSettings;
    protected final TransactionState mState = new TransactionState();

    Transaction(Context context, Uri uri) {
        mContext = context;
        mSettings = new TransactionSettings(context, null);
        mState.setContentUri(uri);
    }

    /** Does the exchange and records its outcome in the store and in the state. */
    abstract void process();

    TransactionState getState() {
        return mState;
    }

    /** POSTs the PDU to the MMSC and gives back the MMSC's answer. */
    protected byte[] sendPdu(byte[] pdu) throws IOException {
        return request(mSettings.getMmscUrl(), pdu);
    }

    /** GETs the PDU at url. */
    protected byte[] getPdu(String url) throws IOException {
        return request(url, null);
    }

    private byte[] request(String url, byte[] pdu) throws IOException {
        if (TextUtils.isEmpty(url)) {
            throw new IOException("No MMSC to reach.");
        }
        Proxy proxy = Proxy.NO_PROXY;
        if (mSettings.isProxySet()) {
            int port = mSettings.getProxyPort() > 0 ? mSettings.getProxyPort() : 80;
            proxy = new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(mSettings.getProxyAddress().trim(), port));
        }
        Log.v(TAG, (pdu == null ? "GET " : "POST ") + url);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestProperty("Accept", "*/*, " + MMS_CONTENT_TYPE);
            if (pdu != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", MMS_CONTENT_TYPE);
                conn.setFixedLengthStreamingMode(pdu.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(pdu);
                } finally {
                    out.close();
                }
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error: " + code + " from " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;) {
                    data.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            return data.toByteArray();
        } finally {
            conn.disconnect();
        }
    }
}
