package com.welrerio.richmessage.util;

import android.content.Context;

/**
 * A file to attach: its path and MIME type; a type not given is taken from the file's
 * extension (null when unknown).
 */
public class Attachment {
    public String path;
    public String type;

    public Attachment(Context context, String path, String type) {
        this.path = path;
        this.type = type != null ? type : WelrerioMediaFile.getMimeType(path);
    }
}
