package com.welrerio.richmessage.quickmms;

/**
 * Define the contract between the quick MMS viewer and its auxiliary services
 */
public final class MmsContract {

    /**
     * Keys and values for intents to the quick MMS viewer: EXTRA_TYPE takes TYPE_CONTACT or
     * TYPE_MESSAGE, and EXTRA_MODE takes MODE_MEDIUM or MODE_LARGE.
     */
    public static final class QuickMms {

        /** Intent extra: Extra mode definition. A integer must use */
        public static final String EXTRA_MODE = "mode";
        /** Intent extra: Extra type definition. A integer must use */
        public static final String EXTRA_TYPE = "type";
        /** Intent extra: Bundle to accept mids we used to query database. A string list must use */
        public static final String BROADCAST_MIDS = "mids";

        /** Request to display all messages contains in this bundle */
        public static final int TYPE_MESSAGE = 2;
        /** Request to display inbox and sent messages of this to/from id */
        public static final int TYPE_CONTACT = 1;

        /** Mode: only display "from" and "to" */
        public static final int MODE_MEDIUM = 2;
        /** Mode: exclusive contact info */
        public static final int MODE_LARGE = 3;
    }
}
