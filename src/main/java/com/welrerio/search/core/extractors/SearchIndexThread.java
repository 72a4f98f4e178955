package com.welrerio.search.core.extractors;

import android.database.Cursor;
import android.net.Uri;

import com.welrerio.search.adapt.SearchDocument;
import com.welrerio.search.adapt.index.SearchIndexWriter;
import com.welrerio.search.core.IndexUtil;
import com.welrerio.search.core.SearchData;
import com.welrerio.search.core.SearchGlobalSession;
import com.welrerio.search.util.BaseSearchException;
import com.welrerio.search.util.DiskSpaceHandler;
import com.welrerio.search.util.LoggerFactory;
import com.welrerio.search.util.ResourceDeleteTagException;
import com.welrerio.search.util.ResourceNotExistException;
import com.welrerio.search.util.SearchUtil;
import com.welrerio.search.util.SleepStrategyFactory;

import java.io.IOException;

/**
 * The indexer. It takes the monitor's change log one row at a time (highest priority first),
 * reads the changed resource through the extractor of its mime and adds, replaces or deletes its
 * document in the index. With an empty log it waits for wakeup().
 */
public class SearchIndexThread extends Thread {

    public static final Uri CHGLOG_URI = Uri.parse("content://monitorData_msg/dataChgLog");

    private static final int DELETEALL_OP = 0x01;
    private static final int DELETE_OP = 0x09;
    private static final int INSERT_OP = 0x12;
    private static final int UPDATE_OP = 0x17;

    private static final long ITEM_DELAY = 200;
    private static final long IDLE_DELAY = 10 * 60 * 1000L;

    private static SearchIndexThread _instance;

    private final Object _lock = new Object();
    private boolean _paused = false;
    private boolean _woken = false;

    private SearchIndexThread() {
    }

    public static synchronized SearchIndexThread getInstance() {
        if (_instance == null) {
            _instance = new SearchIndexThread();
        }
        return _instance;
    }

    /**
     * null until getInstance has created the thread.
     */
    public static synchronized SearchIndexThread getExistInstance() {
        return _instance;
    }

    public void pause() {
        synchronized (_lock) {
            _paused = true;
        }
    }

    public void wakeup() {
        synchronized (_lock) {
            _paused = false;
            _woken = true;
            _lock.notifyAll();
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                synchronized (_lock) {
                    while (_paused) {
                        _lock.wait();
                    }
                }
                if (!DiskSpaceHandler.INSTANCE.checkIfStorageLimitMeet() && indexNext()) {
                    SleepStrategyFactory.getDefaultSleepStrategy().sleep(ITEM_DELAY);
                } else {
                    synchronized (_lock) {
                        if (!_woken) {
                            _lock.wait(IDLE_DELAY);
                        }
                        _woken = false;
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                LoggerFactory.logger.error(getClass(), e);
            }
        }
    }

    /**
     * Handles the top row of the change log and deletes it; false when the log is empty.
     */
    private boolean indexNext() {
        Cursor c = SearchGlobalSession.currentResolver.query(CHGLOG_URI, null, null, null, null);
        if (c == null) {
            return false;
        }
        String id;
        String mime;
        String resourceID;
        int action;
        try {
            if (!c.moveToFirst()) {
                return false;
            }
            id = c.getString(c.getColumnIndexOrThrow("_id"));
            mime = c.getString(c.getColumnIndexOrThrow("mime"));
            resourceID = c.getString(c.getColumnIndexOrThrow("resourceid"));
            action = c.getInt(c.getColumnIndexOrThrow("action"));
        } finally {
            c.close();
        }
        try {
            handle(IndexUtil.INDEX_DIR, mime, resourceID, action);
        } catch (Exception e) {
            LoggerFactory.logger.error(getClass(), "index failed: ", resourceID, " ", e);
        }
        SearchGlobalSession.currentResolver.delete(CHGLOG_URI, "_id=?", new String[] { id });
        return true;
    }

    /**
     * Applies one change-log action to the index in indexDir.
     */
    public static void handle(String indexDir, String mime, String resourceID, int action) throws IOException,
            BaseSearchException {
        if (SearchUtil.LOGD) {
            LoggerFactory.logger.info(SearchIndexThread.class, "index ", action, " ", resourceID);
        }
        if (action == DELETEALL_OP) {
            SearchIndexWriter.deleteDocuments(indexDir, SearchDocument.MIME_FIELD, mime);
        } else if (action == DELETE_OP) {
            SearchIndexWriter.deleteDocuments(indexDir, SearchDocument.INTERNAL_ID_FIELD, resourceID);
        } else if (action == INSERT_OP || action == UPDATE_OP) {
            SearchDocument doc = null;
            try {
                doc = buildDocument(mime, resourceID);
            } catch (ResourceNotExistException e) {
                doc = null;
            } catch (ResourceDeleteTagException e) {
                doc = null;
            }
            if (doc == null) {
                SearchIndexWriter.deleteDocuments(indexDir, SearchDocument.INTERNAL_ID_FIELD, resourceID);
            } else {
                SearchIndexWriter.updateDocument(indexDir, doc);
            }
        }
    }

    /**
     * Reads the resource through the extractor of its mime (a plugin's when the mime is not
     * built in) and builds its document; null when the resource yields nothing.
     */
    public static SearchDocument buildDocument(String mime, String resourceID) throws BaseSearchException {
        AbstractExtractor extractor = ContentSystem.EXTRACTOR_MANAGER.get(mime);
        if (extractor == null) {
            PluginDataExtractor.getInstance().setPluginInfo(mime);
            extractor = PluginDataExtractor.getInstance();
        }
        SearchData data = extractor.extractData(resourceID);
        if (data == null) {
            return null;
        }
        if (data.getMime() == null) {
            data.setMime(mime);
        }
        SearchDataExtractorTraveser traverser = new SearchDataExtractorTraveser();
        data.traverse(traverser);
        SearchDocument doc = traverser.document;
        int slash = mime.indexOf('/');
        doc.setType(slash > 0 ? mime.substring(0, slash) : mime);
        doc.updateBoost();
        return doc;
    }
}
