package com.welrerio.syncclient.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Handle with gzip.
 * 
 */
public class GzipUtil {

    /**
     * To unzip data from the input stream.
     * 
     * @param in
     *            the input stream.
     * @return a byte array of the information unzipped.
     * @exception IOException
     *                the I/O error has occured.
     */
    public static byte[] unzip(InputStream in) throws IOException {

        GZIPInputStream gin = new GZIPInputStream(in);
        int readed = 0;
        byte[] buf = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            while ((readed = gin.read(buf)) > 0) {
                out.write(buf, 0, readed);
            }
        } finally {
            gin.close();
        }
        out.close();
        return out.toByteArray();
    }

    /**
     * To zip data from the input stream.
     * 
     * @param in
     *            the input stream.
     * @return a byte array of the information zipped.
     */
    public static byte[] zip(InputStream in) {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gos = new GZIPOutputStream(out);
            int count;
            byte data[] = new byte[1024];
            while ((count = in.read(data)) > 0) {
                gos.write(data, 0, count);
            }
            gos.finish();
            gos.flush();
            gos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[] {};
        }
        return out.toByteArray();
    }
}
