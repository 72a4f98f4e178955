package com.welrerio.search.core;

import com.welrerio.search.util.Mime;

/**
 * The mimes of the sources the monitor watches. The part before the first '/' is the result
 * category (SearchResultList.getResultList); the description names the source.
 */
public class SearchBuiltinMimes {

    public static final Mime APP = new Mime("app/application/android", "app");

    public static final Mime SMS = new Mime("message/sms/android", "sms");

    public static final Mime MMS = new Mime("message/mms/android", "mms");

    public static final Mime SIM_SMS = new Mime("message/sms/sim/android", "simsms");

    public static final Mime EMAIL = new Mime("email/email/android", "email");

    public static final Mime CALLLOG = new Mime("call/calllog/android", "calllog");

    public static final Mime CALENDAR = new Mime("pim/calendar/android", "calendar");

    public static final Mime NOTES = new Mime("notes/notes/android", "notes", "com.welrerio.notes");

    public static final Mime WEB = new Mime("web/bookmarks/android", "web");

    public static final Mime IMAGE = new Mime("media/image/android", "image");

    public static final Mime AUDIO = new Mime("media/audio/android", "audio");

    public static final Mime VIDEO = new Mime("media/video/android", "video");

    public static final Mime FILE = new Mime("file/file/android", "file");

    private SearchBuiltinMimes() {
    }
}
