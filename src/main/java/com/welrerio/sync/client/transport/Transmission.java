package com.welrerio.sync.client.transport;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.welrerio.common.transport.SimpleHttpClient;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Plain GETs: a body as text, an image as a Bitmap. Failures give null.
 */
public class Transmission {

    private static byte[] get(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            HttpResponse response = SimpleHttpClient.get().execute(new HttpGet(url));
            byte[] body = response.getEntity() == null ? null : EntityUtils.toByteArray(response.getEntity());
            return response.getStatusLine().getStatusCode() == 200 ? body : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getResponseString(String url) {
        byte[] body = get(url);
        try {
            return body == null ? null : new String(body, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return null;
        }
    }

    public static Bitmap returnBitMap(String url) {
        byte[] body = get(url);
        return body == null ? null : BitmapFactory.decodeByteArray(body, 0, body.length);
    }
}
