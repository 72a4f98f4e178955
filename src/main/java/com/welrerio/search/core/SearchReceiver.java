/*
 * Reacts to system and app broadcasts, pausing the indexing thread, when it exists, while an
 * action is handled and waking it in a finally block. Locale changes rebuild the app index,
 * storage low and ok set the disk space state on short-lived threads, and batch sync and search
 * start/stop switch the sleep strategy. Data changes wake the indexer, the restart action ends the
 * process, and the start-up action runs SearchGlobalSession.init. A static flag becomes true 30
 * seconds after the first broadcast and gates the locale rebuild.
 */
package com.welrerio.search.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrerio.search.core.extractors.SearchIndexThread;
import com.welrerio.search.util.CPUManager;
import com.welrerio.search.util.DiskSpaceHandler;
import com.welrerio.search.util.LoadSleepStrategy;
import com.welrerio.search.util.LoggerFactory;
import com.welrerio.search.util.SearchUtil;

import java.util.Timer;
import java.util.TimerTask;

public class SearchReceiver extends BroadcastReceiver {
    private static final int DONT_KILL_APP = 0;
    private static final int COMPONENT_ENABLED_STATE_DISABLED = 2;
    /**
     * Static, so it is shared by all receiver instances; it stays false for the first 30 seconds
     * after this process handles a broadcast.
     */
    protected static boolean mBootComplete = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (SearchUtil.LOGD) {
            LoggerFactory.logger.info(getClass(),"Received Intent:", action, mBootComplete);
        }

        // Each broadcast that arrives while the flag is false schedules another 30-second timer;
        // each timer sets the flag and cancels itself, so extra timers only set it again.
        if (!mBootComplete) {
            final Timer mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                public void run() {
                    mBootComplete = true;
                    mTimer.cancel();
                }
            }, 30 * 1000);
        }
        // May be null when no indexer exists yet; both the pause and the wakeup in finally check
        // for that.
        SearchIndexThread executor = SearchIndexThread.getExistInstance();
        try {
            if (executor != null) {
                executor.pause();
            }
            if (android.content.Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                rebuildAppIndex(context);
            } else if (android.content.Intent.ACTION_DEVICE_STORAGE_OK.equals(action)) {
                dealWithStorageOkInBackground();
            } else if ("com.welrerio.search.RESTART".equals(action)) {
                System.exit(0);
            } else if (BATCH_DATA_ACTION_BEGIN.equals(action) || BATCH_DATA_ACTION_END.equals(action)
                    || "com.welrerio.action.START_SEARCH".equals(action) || "com.welrerio.action.STOP_SEARCH".equals(action)) {
                LoadSleepStrategy.switchStrategy(intent);
            } else if (android.content.Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)) {
                LoggerFactory.logger.info(getClass(),"Received STORAGE_LOW intent.");
                dealWithStorageLowInBackground();
            } else if ("com.welrerio.richmessage.DATA_CHANGE".equals(action)) {
                // listen the data change
                CPUManager.getInstance().activateCPUThread();
                SearchIndexThread th = SearchIndexThread.getExistInstance();
                if (th != null) {
                    th.wakeup();
                }
            } else if ("com.welrerio.richmessage.action.START_UP".equalsIgnoreCase(action)) {
                // the application's start starts the search session and its indexer
                SearchGlobalSession.init(context.getApplicationContext());
            }
        } finally {
            // Runs even when a handler throws, so the indexer is not left paused.
            if (executor != null) {
                executor.wakeup();
            }
        }
    }

    private void dealWithStorageLowInBackground() {
        // The disk state is set on a new thread so onReceive can return without waiting for it.
        new Thread() {
            public void run() {
                DiskSpaceHandler.INSTANCE.setSpaceLeft(false);
            }
        }.start();
    }

    private void dealWithStorageOkInBackground() {
        new Thread() {
            public void run() {
                DiskSpaceHandler.INSTANCE.setSpaceLeft(true);
            }
        }.start();
    }

    @SuppressWarnings("unused")
    private void dealWithResetPeferenceInBackground() {
        new Thread() {
            public void run() {
                SearchPreferenceManager.getInstance().resetPreference();
            }
        }.start();
    }

    private void rebuildAppIndex(Context context) {
        // Locale changes inside the first 30-second window are ignored; after it, the app index is
        // deleted and a rebuild is requested.
        if (mBootComplete) {
            IndexUtil.deleteSearchIndex(SearchBuiltinMimes.APP.mime);
            IndexUtil.sendRebuildIntent(SearchBuiltinMimes.APP.mime, context);
        }
    }

    /**
     * Both batch actions are passed, with the whole intent, to LoadSleepStrategy.switchStrategy.
     */
    public static final String BATCH_DATA_ACTION_BEGIN = "art.sync.BATCH_DATA_ACTION_BEGIN";
    public static final String BATCH_DATA_ACTION_END = "art.sync.BATCH_DATA_ACTION_END";
    public static final String GOOGLE_SEARCH_PKGNAME = "com.android.quicksearchbox";
}
