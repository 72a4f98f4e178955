package com.welrerio.richmessage.mms;

/**
 * Kinds of MMS part by MIME type. Each test is case-insensitive and false for null.
 */
public class ContentType {
    public static final String TEXT_VCARD = "text/x-vcard";
    public static final String TEXT_VCALENDAR = "text/x-vcalendar";
    /** The type this app gives a shared location. */
    public static final String TEXT_MAP = "text/map";
    public static final String APP_DRM_CONTENT = "application/vnd.oma.drm.content";
    public static final String APP_DRM_MESSAGE = "application/vnd.oma.drm.message";

    private ContentType() {
    }

    private static boolean startsWith(String contentType, String prefix) {
        return contentType != null && contentType.toLowerCase().startsWith(prefix);
    }

    public static boolean isTextType(String contentType) {
        return startsWith(contentType, "text/");
    }

    public static boolean isImageType(String contentType) {
        return startsWith(contentType, "image/");
    }

    public static boolean isAudioType(String contentType) {
        return startsWith(contentType, "audio/");
    }

    public static boolean isVideoType(String contentType) {
        return startsWith(contentType, "video/");
    }

    public static boolean isVCardType(String contentType) {
        return TEXT_VCARD.equalsIgnoreCase(contentType);
    }

    public static boolean isVCalenderType(String contentType) {
        return TEXT_VCALENDAR.equalsIgnoreCase(contentType);
    }

    public static boolean isMapType(String contentType) {
        return TEXT_MAP.equalsIgnoreCase(contentType);
    }

    public static boolean isDrmType(String contentType) {
        return APP_DRM_CONTENT.equalsIgnoreCase(contentType)
                || APP_DRM_MESSAGE.equalsIgnoreCase(contentType);
    }
}
