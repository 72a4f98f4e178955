package com.welrerio.richmessage.util;

import java.util.HashMap;
import java.util.Locale;

import com.welrerio.richmessage.R;

/**
 * MIME types of attachment files by their extension, and the icon of each kind of attachment.
 */
public class WelrerioMediaFile {
    private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("wbmp", "image/vnd.wap.wbmp");
        MIME_TYPES.put("3gp", "video/3gpp");
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("amr", "audio/amr");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("wav", "audio/x-wav");
        MIME_TYPES.put("ogg", "audio/ogg");
        MIME_TYPES.put("mid", "audio/midi");
        MIME_TYPES.put("vcf", "text/x-vcard");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("zip", "application/zip");
        MIME_TYPES.put("apk", "application/vnd.android.package-archive");
        MIME_TYPES.put("dcf", "application/vnd.oma.drm.content");
        MIME_TYPES.put("dm", "application/vnd.oma.drm.message");
    }

    /** Null when the path has no known extension. */
    public static String getMimeType(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot == path.length() - 1) {
            return null;
        }
        return MIME_TYPES.get(path.substring(dot + 1).toLowerCase(Locale.US));
    }

    public static int getIconFromMimeType(String mimeType) {
        if (mimeType == null) {
            return R.drawable.ic_attachment;
        }
        String type = mimeType.toLowerCase(Locale.US);
        if (type.startsWith("image/")) {
            return R.drawable.ic_mms_picture;
        } else if (type.startsWith("audio/")) {
            return R.drawable.ic_mms_music;
        } else if (type.startsWith("video/")) {
            return R.drawable.im_menu_video;
        } else if (type.contains("vcard")) {
            return R.drawable.im_menu_vcard;
        }
        return R.drawable.ic_attachment;
    }
}
