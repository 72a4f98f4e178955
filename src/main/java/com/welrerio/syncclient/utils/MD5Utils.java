package com.welrerio.syncclient.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex, or as Base64 of the raw digest.
 */
public class MD5Utils {

	public static String digest(String text) {
		return digest(text.getBytes());
	}

	public static String digest(byte[] data) {
		return Utils.toMd5(data, false);
	}

	/**
	 * Reads the stream to its end and closes it; null if it cannot be read.
	 */
	public static String digestFile(InputStream in) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				md.update(buf, 0, n);
			}
			return Utils.toHexString(md.digest(), "", false);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} finally {
			StreamUtils.close(in);
		}
	}

	public static String md5Base64(byte[] data) {
		try {
			return Base64Utils.encodeToString(MessageDigest.getInstance("MD5").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
