/*
 * Builds the set of monitored content URIs, either from a raw XML resource or from searchables in
 * plugin mode, and merges their priorities with a priority table. It then registers content
 * observers and turns each change into a delayed handler message, and each message into a
 * processor in a priority-ordered queue. An executor thread blocks on getProcessorForExecutor,
 * runs the head entry, and reports back through processorFinished. The queue is guarded by the
 * monitor of mLock. Progress is kept in a check-status store: under a URI key its last change
 * timestamp, and under BOOTPRE plus the URI a finish marker that decides at the next start between
 * a normal pass and a full recrawl.
 */
package com.welrerio.monitor;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.welrerio.monitor.processor.EmailProcessor;
import com.welrerio.monitor.processor.GenericProcessor;
import com.welrerio.monitor.processor.MessageProcessor;
import com.welrerio.monitor.processor.SearchablesManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * monitor manager.A singleton class,manage all the monitor things.
 *
 */
public class MonitorManager {
    public static final String TAG = "MonitorManager";
    public static final boolean DEBUG = false;
    /**
     * Chooses the source of the monitored URIs in initMonitorInfo and the processor kind in
     * notifyDataChg, so it must be set before getInstance first builds the instance.
     */
    public static boolean mIsPlugin = false;
    /**
     * When false, DataObserver drops changes for URIs starting with SDCARD_URI_PRE; checkSDIndex
     * overwrites it during construction.
     */
    private boolean mIsSdcardEnable = true;
    // message for the data change inform.
    private static final int DATA_CHG_MSG = 0;
    /**
     * Separate what codes let a plain change and a recrawl for the same URI stay pending side by
     * side, so replacing one never cancels the other.
     */
    private static final int DATA_RECRAWL_MSG = 1;

    private Context mContext;
    /**
     * Used to register the content observers; other queries fetch the resolver from the context
     * again.
     */
    private ContentResolver mContenResover;
    // the priority of all the monitor table.
    private ConcurrentHashMap<String, Integer> mPriorityMap;
    // the mime of all the monitor table.
    private ConcurrentHashMap<String, String> mMimeMap;
    // the class name of the processor which reflect for the monitor table.
    private ConcurrentHashMap<String, String> mClassNameMap;
    // the uri of the databases which are monitored.
    private LinkedList<String> mMonitorUri;
    // represent the status macro.
    public static final String URI = "uri";
    public static final String MIME = "mime";
    /**
     * Name of the check-status store passed to MonitorUtil; it is keyed by URI for timestamps and
     * by BOOTPRE plus URI for the finish marker.
     */
    public static final String STATUS = "status";
    /**
     * Passed to recrawlApplicationData (compared case-insensitively) to mean every monitored URI.
     */
    public static final String RAM = "ram";
    // which processor should be execute soon.
    private static volatile LinkedList<GenericProcessor> mChangedDataProcessorList = new LinkedList<GenericProcessor>();
    // status:the timestamp;   boot_+uri:finish status
    private ReentrantLock mLock;
    // delays the data change messages before they are handled.
    private ChangeHandler mHandler;

    /**
     * Written under BOOTPRE plus URI by processorFinished; check2SendMsg compares it
     * case-insensitively at startup.
     */
    public static final String FINISH_STATUS = "Finish";
    private static MonitorManager sManager = null;
    /**
     * Filled only by initCustomize; notifyDataChg reads it only in plugin mode, so it stays null
     * in default mode without being read there.
     */
    private HashMap<String, SearchablesManager.SearchableData> mSearchableMap;
    /**
     * Created after the maps are filled and handed the same map instances.
     */
    private ProcessorFactory mFactory;
    public static final String SDCARD_URI_PRE =  "content://media/external/";
    /**
     * Property key whose value (default 1) is the fallback when the "isSDIndex" system setting is
     * unset.
     */
    public final static String IS_SD_INDEX = "apps.search.sd_index";
    public final static String BOOTPRE = "boot_";

    /**
     * Order matters: the maps must exist before init fills them, and init queues the startup
     * messages before the executor thread is created. The handler binds to this thread's Looper,
     * so construction needs a thread with one.
     */
    private MonitorManager(Context ctx) {
        mHandler = new ChangeHandler();
        mMonitorUri = new LinkedList<String>();
        mPriorityMap = new ConcurrentHashMap<String, Integer>();
        mMimeMap = new ConcurrentHashMap<String, String>();
        mClassNameMap = new ConcurrentHashMap<String, String>();
        mContext = ctx;
        mContenResover = mContext.getContentResolver();
        mLock = new ReentrantLock();
        init();
        //create the executor to make the processor execute.
        ProcessorExecutor.getInstance(mContext, this).createCheckChgThread();
        MonitorUtil.send2NotifySearch(mContext);
    }

    /**
     * The instance keeps the application context rather than the caller's, so the singleton does
     * not hold on to a short-lived component.
     */
    public static MonitorManager getInstance(Context ctx) {
        if (sManager == null) {
            Context appContext = ctx.getApplicationContext();
            sManager = new MonitorManager(appContext);
        }

        return sManager;
    }

    /**
     *
     * @param uri
     * Recrawl Application Data when it is wrong
     * if the uri is ram,recrawl all the application data
     */
    public void recrawlApplicationData(String uri) {
        // uri must not be null. RAM recrawls every monitored URI; any other value is recrawled
        // only if it is in the monitored list, otherwise nothing happens.
        int size = mMonitorUri.size();
        if(uri.equalsIgnoreCase(RAM)) {
            for (int i = 0; i < size; i++) {
                sendOneReCrawlMsg(mMonitorUri.get(i));
            }
        }else {
            boolean isContains = mMonitorUri.contains(uri);
            if(isContains) {
                sendOneReCrawlMsg(uri);
            }
        }
    }

    /**
     * Reads the extras uri, priority (default 0) and category. The table update touches every row
     * of that category, but the in-memory change and requeue apply only to the single uri.
     */
    public void changeProcessorPriority(Intent intent) {
        intent.getStringExtra(MIME);
        String uri = intent.getStringExtra(URI);
        int priority = intent.getIntExtra("priority", 0);
        String mimeCategory = intent.getStringExtra("category");
        String where = "category = ?";
        String[] whereParams = { mimeCategory };
        ContentValues values = new ContentValues();
        values.put("priority", priority);
        mContext.getContentResolver().update(MonitorProvider.MONITOR_PRIORITY_URI, values, where, whereParams);
        chgAppPriority(uri, priority);
    }

    /**
     * interface provide for outside.
     *
     */
    public static boolean isPluginMode() {
    	return mIsPlugin;
    }
    
    public void setSdcardEnable(boolean isAble) {
        mIsSdcardEnable = isAble;
    }

    /**
     * Waits on the monitor of mLock until notifyDataChg queues something and calls notifyAll. The
     * head is returned without being removed, so while it runs it stays visible as current to
     * handleIncomingProcessor; processorFinished removes it. On interruption the result is null.
     */
    public GenericProcessor getProcessorForExecutor() {
        GenericProcessor processor = null;
        try {
            synchronized (mLock) {
                while (mChangedDataProcessorList.size() == 0)
                    mLock.wait();
                processor = mChangedDataProcessorList.getFirst();
            }
        } catch (InterruptedException e) {
            Log.e(TAG, e.toString());
        }
        return processor;
    }

    /**
     * dynamic change the app priority.
     *
     * @param uri
     * @param priority
     */
    private void chgAppPriority(String uri, int priority) {
        // Updates the map instance shared with the factory. A queued processor for the URI is
        // marked with flag 1, removed, and re-sent as a change message (as a recrawl if it carried
        // flag 16), so after the delay it is reinserted at the position for its new priority.
        setPriorityValue(uri, priority);
        synchronized (mLock) {
            for (GenericProcessor cd : mChangedDataProcessorList) {
                if (cd.getUri().toString().equalsIgnoreCase(uri)) {
                    cd.setFlag(1);
                    mChangedDataProcessorList.remove(cd);
                    sendAppDbChgMsg(uri, cd.checkFlag(16));
                    break;
                }
            }
        }
    }

    // send recrawl msg
    private void sendOneReCrawlMsg(String uri) {
        // The change log is cleared first, so the recrawl starts from an empty log for this URI.
        MonitorUtil.deleteDataInChgLog(MonitorManager.this.mContext, uri);
        sendAppDbChgMsg(uri, true);
    }

    /**
     * Send a msg for the data change.
     *
     * @param uri
     */
    public void sendAppDbChgMsg(String uri, boolean recrawl) {
        // Empty or null URIs are ignored. A pending message of the same kind with a matching
        // object is removed before posting, so it is replaced and the 1000 ms delay restarts;
        // matching calls at 0, 400 and 900 ms leave one message, delivered at about 1900 ms.
        if (!TextUtils.isEmpty(uri)) {
            Message msg;
            String key = uri;
            if (recrawl) {
                if (mHandler.hasMessages(DATA_RECRAWL_MSG, key))
                    mHandler.removeMessages(DATA_RECRAWL_MSG, key);
                msg = mHandler.obtainMessage(DATA_RECRAWL_MSG, key);
            } else {
                if (mHandler.hasMessages(DATA_CHG_MSG, key))
                    mHandler.removeMessages(DATA_CHG_MSG, key);
                msg = mHandler.obtainMessage(DATA_CHG_MSG, key);
            }
            // notifyDataChg reads the URI and the recrawl choice from this bundle, not from the
            // message object.
            Bundle data = new Bundle();
            data.putString(URI, key);
            data.putBoolean("recrawl", recrawl);
            msg.setData(data);
            mHandler.sendMessageDelayed(msg, 1000);
        }
    }

    /**
     * Notify one that data change.
     *
     * @param msg
     */
    private void notifyDataChg(Message msg) {
        // Runs on the handler's thread. In plugin mode a URI missing from the searchable map
        // yields no processor, so nothing is queued and no waiter is woken.
        synchronized (mLock) {
            GenericProcessor incoming_cd = null;
            Bundle b = msg.getData();
            String uri = b.getString(URI);
            if (!mIsPlugin) {
                incoming_cd = mFactory.createProcessor(uri);
            } else {
                if (mSearchableMap.containsKey(uri)) {
                    SearchablesManager.SearchableData sd = mSearchableMap.get(uri);
                    incoming_cd = mFactory.createCustomedProcessor(uri, sd.getMonitorCols(), sd.getIndexCols());
                }
            }
            if (incoming_cd != null) {
                incoming_cd.setTimeStamp(System.currentTimeMillis());
                // Deleting the finish marker means that if the process stops before this recrawl
                // completes, check2SendMsg recrawls again at the next start; flag 16 marks the
                // processor as a recrawl.
                if (b.getBoolean("recrawl")) {
                    MonitorUtil.deleteChkStatus(MonitorManager.this.mContext,
                            STATUS, BOOTPRE + incoming_cd.getUri());
                    incoming_cd.setFlag(16);
                }
                handleIncomingProcessor(incoming_cd, MonitorManager.this.mContext);
                try {
                    mLock.notifyAll();
                } catch (Exception e) {
                }
            }
        }
    }

    // handle with the incoming processor msg.insert into the  mChangedDataProcessorList
    private void handleIncomingProcessor(GenericProcessor incoming, Context ctx) {
        // Called with the monitor held. A running head for the same URI absorbs the change.
        // Otherwise the list is scanned: an earlier queued entry for the URI absorbs it, or it is
        // inserted before the first entry with lower priority, after equal ones. Example: with
        // priorities [5, 3, 3, 1] and incoming 3, the scan stops at index 3, giving [5, 3, 3, 3,
        // 1].
        GenericProcessor current = null;
        int size = mChangedDataProcessorList.size();
        if (size > 0) {
            current = mChangedDataProcessorList.getFirst();
        }
        // current processor differs from incoming or isn't running
        if (current == null || (!current.getUri().equals(incoming.getUri()))
                || (!current.isRunning())) {
            // check whether exist wait processor.
            int position = size; // default insert in the back
            for (int i = 0; i < mChangedDataProcessorList.size(); i++) {
                GenericProcessor data = mChangedDataProcessorList.get(i);
                if (data.getUri().equals(incoming.getUri())) {
                    updateWaitedProcessor(data, incoming, ctx);
                    return;
                }
                if (data.getPriority() < incoming.getPriority()) {
                    position = i;
                    break; // has found the insert position.
                }
            }
            // keep the position within the list
            if (position >= size)
                position = size;
            insertIncomingProcessor(current, incoming, position);
        } else {// current is the same as incoming
            updateCheckingProcessor(current, incoming);
        }
    }

    // the incoming processor and current processor is the same queue.
    private void updateCheckingProcessor(GenericProcessor current, GenericProcessor incoming) {
        // The running head takes the newer timestamp and flag 1. Its stored timestamp is not
        // rewritten here, so processorFinished sees a mismatch and passes true to checkFinish;
        // flag 1 keeps the processor queued.
        current.setTimeStamp(incoming.getTimeStamp());
        current.setFlag(1);
        if (incoming.checkFlag(16))
            current.setFlag(16);
    }

    // update the status info which contain the incoming and wait processor.
    private void updateWaitedProcessor(GenericProcessor wait, GenericProcessor incoming,
            Context ctx) {

        // The waiting entry keeps its place in the queue and its newer timestamp is persisted. A
        // recrawl flag carries over but is never cleared here.
        wait.setTimeStamp(incoming.getTimeStamp());
        MonitorUtil.writeChkStatus(ctx, MonitorManager.STATUS,
                wait.getUri().toString(), String.valueOf(wait.getTimeStamp()));
        if (incoming.checkFlag(16)) {
            wait.setFlag(16);
        }
        wait.reset();
    }

    // insert data in the location of the position.
    private void insertIncomingProcessor(GenericProcessor current, GenericProcessor incoming,
            int position) {
        // The timestamp is persisted before queuing. Timestamps come from System.currentTimeMillis
        // when each processor is built, so an older head gets flag 1 and processorFinished leaves
        // it in the list instead of removing it.
        MonitorUtil.writeChkStatus(MonitorManager.this.mContext,
                MonitorManager.STATUS, incoming.getUri().toString(),
                String.valueOf(incoming.getTimeStamp()));
        if (current != null && (current.getTimeStamp() < incoming.getTimeStamp())) {
            current.setFlag(1);
        }
        mChangedDataProcessorList.add(position, incoming);
    }

    /**
     * A matching head gets flag 256 before removal, so processorFinished skips checkFinish for it.
     * The status and change log entries are deleted even when no queued entry matches.
     */
    public void removeMonitorData(Uri uri) {
        synchronized (mLock) {
            int size = mChangedDataProcessorList.size();
            for (int i = 0; i < size; i++) {
                GenericProcessor data = mChangedDataProcessorList.get(i);
                if (data.getUri().equals(uri)) {
                    if (i == 0) {
                        data.setFlag(256);
                        mChangedDataProcessorList.remove(data);
                        break;
                    }
                    mChangedDataProcessorList.remove(data);
                    break;
                }
            }
            MonitorUtil.deleteChkStatus(MonitorManager.this.mContext, MonitorManager.STATUS, uri.toString());
            // remove the change log data
            MonitorUtil.deleteDataInChgLog(MonitorManager.this.mContext, uri.toString());
        }
    }

    /**
     * Notify the executor the data has check finish.
     */
    public void processorFinished(GenericProcessor data) {
        // Example: a processor built at 100 stores "100"; a change at 200 while it runs gives it
        // timestamp 200 and flag 1. At finish, "100" differs from "200", so checkFinish gets true
        // and "200" is stored; because flag 1 is set, it stays queued.
        synchronized (mLock) {
            // does the data change
            boolean flag = isTimeStampChange(data.getTimeStamp(), data.getUri().toString());
            if (!data.checkFlag(256)) {
                data.checkFinish(flag);
            }
            // Only a processor without flag 1 is removed. Its timestamp entry is replaced by the
            // finish marker, so the next start takes the normal path in check2SendMsg.
            if (!data.checkFlag(1)) {
                if (mChangedDataProcessorList.contains(data)) {
                    mChangedDataProcessorList.remove(data);
                }
                MonitorUtil.deleteChkStatus(MonitorManager.this.mContext,
                        STATUS, data.getUri().toString());
                MonitorUtil.writeChkStatus(MonitorManager.this.mContext,
                        MonitorManager.STATUS, BOOTPRE + data.getUri().toString(),
                        MonitorManager.FINISH_STATUS);
            }
        }
    }

    /**
     * A missing stored value also counts as a change. On a change the new timestamp is stored, so
     * a second call with the same value returns false.
     */
    private boolean isTimeStampChange(long timeStamp, String uri) {
        String value = MonitorUtil.readChkStatus(
                MonitorManager.this.mContext, STATUS, uri);
        boolean isChanged = false;
        if (!String.valueOf(timeStamp).equals(value)) {
            isChanged = true;
            MonitorUtil.writeChkStatus(MonitorManager.this.mContext, STATUS, uri,
                            String.valueOf(timeStamp));
        }
        return isChanged;
    }

    /**
     * Created with no Looper argument, so it is bound to the Looper of the thread that constructed
     * the manager.
     */
    class ChangeHandler extends Handler {
        public ChangeHandler() {

        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (DATA_CHG_MSG == msg.what || DATA_RECRAWL_MSG == msg.what) {
                notifyDataChg(msg);
            }
        }
    }

    /**
     * determine the init status of the service,normal or recrawl all to polish the fault.
     */
    private void init() {
        // Monitored URIs must be loaded before startup messages are queued and observers
        // registered; the SD setting is read before any observer can fire.
        initMonitorInfo();
        checkSDIndex();
        for (int i = 0; i < mMonitorUri.size(); i++) {
            check2SendMsg(mMonitorUri.get(i));
        }
        registerObservers();
    }

    /**
     * An unset setting (-1) takes the property default and writes it back, so later starts read
     * the stored setting. Any value other than 1 disables SD indexing: unset with property 0
     * stores 0 and disables it.
     */
    private void checkSDIndex() {
        boolean isIndex = false;
        int isIndexDef = MonitorUtil.getInt(IS_SD_INDEX, 1);
        int isIndexSet = Settings.System.getInt(mContext.getContentResolver(),
                "isSDIndex", -1);
        if (-1 == isIndexSet) {
            if (isIndexDef == 1)
                isIndex = true;
            Settings.System.putInt(mContext.getContentResolver(), "isSDIndex",
                    isIndexDef);
        } else {
            if (isIndexSet == 1)
                isIndex = true;
        }
        mIsSdcardEnable = isIndex;
    }

    /**
     * A finish marker plus a timestamp means a change was recorded after the last finish: the
     * stale timestamp is dropped and a normal change is sent. A finish marker alone sends nothing.
     * No marker means a first run or an interrupted recrawl, so the change log is cleared and a
     * full recrawl is queued.
     */
    private void check2SendMsg(String uri) {
        String key = uri;
        String time = MonitorUtil.readChkStatus(MonitorManager.this.mContext, MonitorManager.STATUS, key);
        String status = MonitorUtil.readChkStatus(MonitorManager.this.mContext,
                MonitorManager.STATUS, BOOTPRE + key);

        if (status != null && status.equalsIgnoreCase(MonitorManager.FINISH_STATUS)) {
            if (!TextUtils.isEmpty(time)) {
                MonitorUtil.deleteChkStatus(MonitorManager.this.mContext, MonitorManager.STATUS, uri);
                sendAppDbChgMsg(uri, false);
            }
        } else {
            MonitorUtil.deleteDataInChgLog(MonitorManager.this.mContext, uri);
            sendAppDbChgMsg(uri, true);
        }
    }

    /**
     * The email URI is not observed directly, only through EMAIL_CONTENT_URI_O. The SMS URI is
     * observed both directly and through the thread URI. Descendant URIs are included.
     */
    private void registerObservers() {
        int size = mMonitorUri.size();
        for (int i = 0; i < size; i++) {
            Uri uri = Uri.parse(mMonitorUri.get(i));
            if (!EmailProcessor.EMAIL_CONTENT_URI.equals(uri)) {
                DataObserver observer = new DataObserver(uri);
                mContenResover.registerContentObserver(observer.getObserverUri(), true,
                        observer);
            }
            Uri uri2 = null;
            if (EmailProcessor.EMAIL_CONTENT_URI.equals(uri)) {
                uri2 = EmailProcessor.EMAIL_CONTENT_URI_O;
            } else if (MessageProcessor.SMS_CONTENT_URI.equals(uri)) {
                uri2 = MessageProcessor.MSG_THREAD_CONTENT_URI;
            }
            if (uri2 != null) {
                DataObserver observer = new DataObserver(uri2);
                mContenResover.registerContentObserver(observer.getObserverUri(), true,
                        observer);
            }
        }
    }

    private class DataObserver extends ContentObserver {
        private Uri observerUri;

        public DataObserver(Uri uri) {
            // Callbacks are posted to the Looper of the thread that builds the observer.
            super(new Handler());
            observerUri = uri;
        }

        public Uri getObserverUri() {
            return observerUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            Uri uri = observerUri;
            if (observerUri.equals(MessageProcessor.MSG_THREAD_CONTENT_URI)) {
                sendAppDbChgMsg(MessageProcessor.SMS_CONTENT_URI.toString(), false);
                sendAppDbChgMsg(MessageProcessor.MMS_CONTENT_URI.toString(), false);
            } else if (observerUri.equals(EmailProcessor.EMAIL_CONTENT_URI_O)) {
                sendAppDbChgMsg(EmailProcessor.EMAIL_CONTENT_URI.toString(), false);
            } else {
                if (mIsSdcardEnable
                        || !(uri.toString().startsWith(SDCARD_URI_PRE))) {
                    // if the uri is in external device && SD config pref is
                    // false, we will not index them.
                    sendAppDbChgMsg(uri.toString(), false);
                }
            }
        }
    }

    // init data info from the xml file or the searchables
    private void initMonitorInfo() {
        // The maps must be filled before initPriority applies table overrides and before the
        // factory receives them.
        if (mIsPlugin) {
            initCustomize();
        } else {
            initDefault();
        }
        initPriority();
        mFactory = ProcessorFactory.getInstance(mContext, mMimeMap, mClassNameMap, mPriorityMap);
    }
    
    /**
     * Every searchable is handled by the "DatabaseProcessor" class name. An empty searchable map
     * leaves nothing monitored.
     */
    private void initCustomize() {
        SearchablesManager searchManager = new SearchablesManager(mContext);
        mSearchableMap = searchManager.getSearchableMap();
        if (mSearchableMap.size() == 0) {
        	return;
        }
        Set<Map.Entry<String, SearchablesManager.SearchableData>> values = mSearchableMap.entrySet();
        for ( Map.Entry<String, SearchablesManager.SearchableData> entry : values) {
            SearchablesManager.SearchableData sdi = entry.getValue();
            String uri = sdi.getUri();
            mMonitorUri.add(uri);
            mMimeMap.put(uri, sdi.getMime());
            mClassNameMap.put(uri, "DatabaseProcessor");
            mPriorityMap.put(uri, sdi.getPriority());
        }   
    }
    
    /**
     * Each element child of the root needs uri, class, priority and mime attributes; elements with
     * an empty one are skipped, and non-element children such as whitespace text are ignored.
     * priority must parse as an integer.
     */
    private void initDefault() {
        DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
        InputStream is = mContext.getResources().openRawResource(R.raw.data);
        if (is == null) {
            return;
        }
        try {
            DocumentBuilder dombuilder = domfac.newDocumentBuilder();
            Document doc = dombuilder.parse(is);
            Element root = doc.getDocumentElement();
            NodeList apps = root.getChildNodes();
                if (apps == null) {
                    is.close();
                    return;
                }
                for (int i = 0; i < apps.getLength(); i++) {
                    Node app = apps.item(i);
                    if (app.getNodeType() == Node.ELEMENT_NODE) {
                        String uri = app.getAttributes().getNamedItem(URI).getNodeValue();
                        String className = app.getAttributes().getNamedItem("class").getNodeValue();
                        String priority = app.getAttributes().getNamedItem("priority").getNodeValue();
                        String mime = app.getAttributes().getNamedItem(MIME).getNodeValue();
                        if (!TextUtils.isEmpty(uri) && !TextUtils.isEmpty(className) && !TextUtils.isEmpty(priority) && !TextUtils.isEmpty(mime)) {
                            mMonitorUri.add(uri);
                            mMimeMap.put(uri, mime);
                            mClassNameMap.put(uri, className);
                            mPriorityMap.put(uri, Integer.valueOf(priority));
                        }
                    }
                }
                is.close();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * init the priority from the priority table
     */
    private void initPriority() {
        // For URIs that are monitored, a row with a nonzero "updated" column overrides the
        // configured priority; for example, configured 5 and row 8 with updated 1 gives 8, while
        // updated 0 keeps 5. Every URI seen in the table is collected so that updatePriorityDB
        // updates it rather than inserting it.
        LinkedList<String> tmpList = new LinkedList<String>();
        Cursor cur = mContext.getContentResolver().query(
                MonitorProvider.MONITOR_PRIORITY_URI, null, null, null, null);
        if (cur != null && cur.getCount() > 0) {
            int uriIndex = cur.getColumnIndexOrThrow("urivalue");
            int priorIndex = cur.getColumnIndexOrThrow("priority");
            int updateIndex = cur.getColumnIndexOrThrow("updated");
            while (cur.moveToNext()) {
                String uri = cur.getString(uriIndex);
                if (mPriorityMap.containsKey(uri)) {
                    if (cur.getInt(updateIndex) != 0) {
                        mPriorityMap.replace(uri, cur.getInt(priorIndex));
                    }
                }
                tmpList.add(uri);
            }
        }
        if (cur != null)
            cur.close();
        updatePriorityDB(tmpList);
    }

    /**
     * update database priority table
     *
     * @param priorityList
     */
    private void updatePriorityDB(LinkedList<String> priorityList) {
        // The category is the MIME part before "/", so "image/jpeg" gives "image"; a MIME without
        // a slash is used whole. Inserts run before updates, and an insert failure skips the
        // updates. Updates never write "updated", so an override stays marked.
        if (mPriorityMap.size() != 0) {
                ArrayList<ContentProviderOperation> opsInsert = new ArrayList<ContentProviderOperation>();
                ArrayList<ContentProviderOperation> opsUpdate = new ArrayList<ContentProviderOperation>();
                String category;
                Set<Map.Entry<String, Integer>> values = mPriorityMap.entrySet();
                for ( Map.Entry<String, Integer> entry : values) {
                    String mime = mMimeMap.get(entry.getKey());
                    category = mime;
                    if (-1 != mime.indexOf("/")) {
                        category = mime.substring(0, mime.indexOf("/"));
                    }
                    if (priorityList.contains(entry.getKey())) {
                        opsUpdate.add(ContentProviderOperation.newUpdate(MonitorProvider.MONITOR_PRIORITY_URI)
                                .withSelection("urivalue=?", new String[] { entry.getKey() })
                                .withValue("category", category)
                                .withValue("urivalue", entry.getKey())
                                .withValue("mime", mMimeMap.get(entry.getKey()))
                                .withValue("priority", entry.getValue()).build());
                    } else {
                        opsInsert.add(ContentProviderOperation.newInsert(MonitorProvider.MONITOR_PRIORITY_URI)
                                .withValue("category", category)
                                .withValue("urivalue", entry.getKey())
                                .withValue("mime", mMimeMap.get(entry.getKey()))
                                .withValue("priority", entry.getValue()).build());
                    }
                }
                try {
                    mContext.getContentResolver().applyBatch(MonitorProvider.MONITOR_PRIORITY_URI.getAuthority(), opsInsert);
                    mContext.getContentResolver().applyBatch(MonitorProvider.MONITOR_PRIORITY_URI.getAuthority(), opsUpdate);
                    opsInsert.clear();
                    opsUpdate.clear();
                } catch (Exception e) {
                    Log.e(TAG, "batch write to priority table fail.");
                    e.printStackTrace();
                }
        }
    }

    /**
     * Changes only the in-memory map; the priority table is not written.
     */
    public void setPriorityValue(String key, int value) {
        mPriorityMap.put(key, value);
    }

    /**
     * Returns null for a URI that is not monitored.
     */
    public String getMimebyUri(String uri) {
        if (!mMimeMap.containsKey(uri)) {
            return null;
        }
        return mMimeMap.get(uri);
    }

}
