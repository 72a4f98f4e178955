package com.welrerio.syncclient.utils;

import com.welrerio.syncclient.QLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Utility tool for handling with stream.
 * 
 */
public class StreamUtils {

    public static void close(InputStream is) {

        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
                QLog.log("StreamUtils",
                        "close InputStream failed" + e);
            }
        }
    }

    public static void close(OutputStream os) {

        if (os != null) {
            try {
                os.close();
            } catch (Exception e) {
                QLog.log("StreamUtils",
                        "close OutputStream failed" + e);

            }
        }
    }

    public static void close(Reader reader) {

        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
                QLog.log("StreamUtils",
                        "close reader failed" + e);

            }
        }
    }

    public static void close(Writer writer) {

        if (writer != null) {
            try {
                writer.close();
            } catch (Exception e) {
                QLog.log("StreamUtils",
                        "close writer failed" + e);

            }
        }
    }
    public static String readData(InputStream dis) {
    	String data = null;
        if (dis != null) {
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            byte[] tmp = new byte[1024];
            try {
            	DataInputStream daInput =new DataInputStream(dis);
                while (true) {
                    int count = daInput.read(tmp);
                    if (count == -1) {
                        break;
                    }
                    sb.write(tmp, 0, count);
                }
                close(daInput);
                data = sb.toString();
            } catch (IOException e) {
            	e.printStackTrace();
                QLog.log("StreamUtil",
                        "read(InputStream is, String charSet) failed" + e);
            } finally {
                close(dis);
            }
        }
    	return data;
    }
    /**
     * To read data from the input stream.
     * 
     * @param is
     *            the input stream.
     * @param charSet
     *            the charSet of the input stream.
     * @return a string of the data in the input stream.
     */
    public static String read(InputStream is, String charSet) {

        String srcData = null;
        if (is != null) {
            StringBuilder sb = new StringBuilder();
            char[] tmp = new char[1024];
            try {
                InputStreamReader reader =
                        new InputStreamReader(is, charSet);
                while (true) {
                    int count = reader.read(tmp);
                    if (count == -1) {
                        break;
                    }
                    sb.append(tmp, 0, count);
                }
                close(reader);
                srcData = sb.toString();
            } catch (IOException e) {
                QLog.log("StreamUtil",
                        "read(InputStream is, String charSet) failed" + e);
            } finally {
                close(is);
            }
        }
        return srcData;
    }

    /**
     * Convert reader to string.
     * 
     * @param reader
     *            the reader.
     * @return the string.
     * @exception IOException
     *                the I/O error has occured.
     */
    public static String read(Reader reader) throws IOException {

        char[] temp = new char[512];
        StringBuilder sb = new StringBuilder();
        int charNum = reader.read(temp);
        while (charNum != -1) {
            sb.append(temp, 0, charNum);
            charNum = reader.read(temp);
        }
        close(reader);
        return sb.toString();
    }

    /**
     * Convert InputStream from gzip type to string.
     * 
     * @param is
     *            The InputStream.
     * @return the string converted.
     * @exception IOException
     *                the I/O error has occured.
     */
    public static String readFromGzipStream(InputStream is)
            throws IOException {

        try {
            return new String(GzipUtil.unzip(is), "UTF-8");
        } finally {
            close(is);
        }
    }

    /**
     * Convert a standard InputStream to string.
     * 
     * @param is
     *            the input stream.
     * @return the string converted.
     * @exception IOException
     *                the I/O error has occured.
     */
    public static String readFromStandardStream(InputStream is)
            throws IOException {

        try {
            byte[] bytes = readToBytes(is);
            if (bytes == null) {
                throw new IOException("read stream failed");
            }
            return new String(bytes);
        } finally {
            close(is);
        }
    }

    /**
     * Convert a InputStream to string.
     * 
     * @param is
     *            the input stream.
     * @param isGzip
     *            whether the is is gziped or not.
     * @return the string converted.
     * @exception IOException
     *                the I/O error has occured.
     */
    public static String readFromStream(InputStream is, boolean isGzip)
            throws IOException {

        return (isGzip ? readFromGzipStream(is)
                : readFromStandardStream(is));
    }

    /**
     * read stream to byte[] and close the in
     * @param in
     * @return the bytes read, or null if reading failed
     */
    public static byte[] readToBytes(InputStream in)  {
    	byte[] tmp = new byte[1024];
        ByteArrayOutputStream out = null;
        try {
           out = new ByteArrayOutputStream();
            while (true) {
                int count = in.read(tmp);
                if (count == -1) {
                    break;
                }
                out.write(tmp, 0, count);
            }
            close(in);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }finally{
        	close(out);
        }
    }
}
