package com.welrerio.search.core;

import android.content.Context;
import android.content.Intent;

import com.welrerio.search.adapt.SearchDocument;
import com.welrerio.search.adapt.index.SearchIndexWriter;
import com.welrerio.search.util.LoggerFactory;
import com.welrerio.search.util.SearchSystem;

import java.io.IOException;
import java.util.Map;

public class IndexUtil {

    /**
     * The only index directory searched (SearchSearcherFactory).
     */
    public static final String INDEX_DIR = "/data/data/com.welrerio.richmessage/ram/index";

    public static final String RECRAWL_ACTION = "com.welrerio.richmessage.intent.action.recrawl";

    private IndexUtil() {
    }

    /**
     * Asks the monitor to log every row of a source again: target "ram" means all sources,
     * otherwise a mime, whose monitored uri is recrawled.
     */
    public static void sendRebuildIntent(String target, Context context) {
        Intent intent = new Intent(RECRAWL_ACTION);
        intent.setClassName("com.welrerio.richmessage", "com.welrerio.monitor.MonitorReceiver");
        intent.putExtra("mime", target);
        intent.putExtra("uri", "ram".equalsIgnoreCase(target) ? target : uriOfMime(target));
        context.sendBroadcast(intent);
    }

    private static String uriOfMime(String mime) {
        for (Map.Entry<String, String> e : SearchSystem.URI_MIME_MANAGER.entrySet()) {
            if (e.getValue().equals(mime)) {
                return e.getKey();
            }
        }
        return mime;
    }

    /**
     * Removes every document of the mime from the index.
     */
    public static void deleteSearchIndex(String mime) {
        try {
            SearchIndexWriter.deleteDocuments(INDEX_DIR, SearchDocument.MIME_FIELD, mime);
        } catch (IOException e) {
            LoggerFactory.logger.error(IndexUtil.class, e);
        }
    }
}
