/*
 * Starts the search engine once per process. init stores the context, unpacks the native
 * dictionary library, and installs the logger, preferences, large-item manager and extractors. It
 * then registers the built-in types and checks the on-disk index version, all on the calling
 * thread. A second thread waits a fixed delay, then installs mime boosts and the load-based sleep
 * strategy with its screen receiver, and starts the index thread. Callers that need that work
 * finished call waitInitCompleted, which joins that thread.
 */
package com.welrerio.search.core;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.welrerio.search.core.extractors.ContentSystem;
import com.welrerio.search.core.extractors.Extractors;
import com.welrerio.search.core.extractors.SearchIndexThread;
import com.welrerio.search.util.IOUtil;
import com.welrerio.search.util.LoadSleepStrategy;
import com.welrerio.search.util.LoggerFactory;
import com.welrerio.search.util.SearchLogger;
import com.welrerio.search.util.SearchSystem;
import com.welrerio.search.util.SearchType;
import com.welrerio.search.util.SearchUtil;
import com.welrerio.search.util.SleepStrategyFactory;
import com.welrerio.search.util.TimeWatcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class SearchGlobalSession {

    /**
     * Set once by init and read statically elsewhere, for example by the preference package check
     * and by SearchResultList.getString, so init must run before those are used.
     */
    public static Context currentContext = null;
    public static ContentResolver currentResolver = null;
    /**
     * getAndSet flips this to true atomically, so only the first caller of init runs the setup,
     * even when several threads call at once.
     */
    private static AtomicBoolean _isInit = new AtomicBoolean(false);
    /**
     * Key of the stored index version in the "search_preference" shared preferences file.
     */
    private final static String INDEX_VERSION = "Index_version";
    private final static int mVersion = 1;// changing the version rebuilds all the index
    private final static int DONT_KILL_APP = 1;
    private final static int COMPONENT_ENABLED_STATE_DISABLED = 2;

    /**
     * Milliseconds the background thread sleeps before its work, so boosts, sleep strategy and
     * index thread start about three seconds after init starts that thread.
     */
    private final static int BACKGROUND_INIT_FIXED_DELAY = 3000;
    private static Thread _initBackgroundThread;

    private SearchGlobalSession() {
    }

    private static void initCategoryBoost() {
        MimeBoostTable.add(BuiltinMimeBoostFactors.MIME_BOOST_FACTORS);
    }

    public static void init(Context context) {
        boolean alreadyInit = _isInit.getAndSet(true);
        if (!alreadyInit) {
            TimeWatcher watcher = TimeWatcher.getInstance();
            // The context is assigned before any other step because initDynamicLibrary, the
            // preference setup and the version check all read currentContext.
            currentContext = context;
            currentResolver = context.getContentResolver();
            initDynamicLibrary();
            initLogger();
            initPreferences();
            initLargeDataItemManager();
            Extractors.init(context);
           
            registerBuiltinType();
            // Runs after the types are registered and before the background thread is started, so
            // a wiped index is detected before the index thread starts.
            checkVersion("/data/data/com.welrerio.richmessage/ram");

            // for background thread watching
            startInitInBackground(context);
            watcher.show(SearchGlobalSession.class, "AndroidGlobalSession#init finished in ");
        }
    }

    private static void checkVersion(String searchDir) {
        Version.checkAndFixVersion(searchDir);
        chkIndexVersion();
    }

    // On an index version mismatch, clears the index, requests a rebuild and restarts
    private static void chkIndexVersion() {
        String prefFile = "search_preference";
        SharedPreferences references = currentContext.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
        // A missing value reads as 1, the current version, so a fresh install counts as matching.
        int ver = references.getInt(INDEX_VERSION, 1);
        if (ver != mVersion) {
            SharedPreferences.Editor editor = references.edit();
            editor.putInt(INDEX_VERSION, mVersion);
            // The new version is committed before the wipe, so the restart that follows does not
            // repeat it.
            editor.commit();
            IOUtil.deleteFilesInDir("/data/data/com.welrerio.richmessage/ram");
            IndexUtil.sendRebuildIntent("ram", currentContext);
            // SearchReceiver handles this action by calling System.exit(0).
            currentContext.sendBroadcast(new Intent("com.welrerio.search.RESTART"));
        }
    }

    private static void startInitInBackground(final Context context) {
        _initBackgroundThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // An interrupt during this delay ends the thread without running
                    // initInBackground, and the exception is swallowed.
                    Thread.sleep(BACKGROUND_INIT_FIXED_DELAY);
                    initInBackground(context);
                } catch (InterruptedException e) {
                    ;
                }
            }
        });
        _initBackgroundThread.start();
    }

    /**
     * Blocks until the background thread ends; init must have run first, since init creates that
     * thread. An interrupt while waiting returns early, before the work is finished.
     */
    public static void waitInitCompleted() {
        try {
            _initBackgroundThread.join();
        } catch (InterruptedException e) {
        }
    }

    private static void initInBackground(Context context) {
        initCategoryBoost();
        initSleepStrategy();
        startDataQueueExecutor();
        if (SearchUtil.LOGD) {
            LoggerFactory.logger.info(SearchGlobalSession.class,"init completed");
        }
    }

    private static void initPreferences() {
        SearchPreferenceManager.init(currentContext);
    }

    private static void initLargeDataItemManager() {
        LargeDataItemManager.init(currentContext);
    }

    private static void initSleepStrategy() {
        SleepStrategyFactory.setDefaultSleepStrategy(new LoadSleepStrategy());
        // SCREEN_ON/OFF reach only receivers registered at run time
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        currentContext.registerReceiver(new ScreenStateReceiver(), screen);
    }

    private static void startDataQueueExecutor() {
        SearchIndexThread indexThread = SearchIndexThread.getInstance();
        indexThread.setName("SearchIndexThread");
        // The index thread runs at Thread.MIN_PRIORITY, so the scheduler favours other threads
        // over indexing.
        indexThread.setPriority(Thread.MIN_PRIORITY);
        indexThread.start();
    }

    public static void initLogger() {
        LoggerFactory.setLogger(new SearchLogger());
    }

    /*
     * Inits all mime-related data.
     */
    public static void registerBuiltinType() {
        // For each built-in type, the uri (when set) is mapped to its mime string, the mime string
        // to its mime object, and the mime string to its extractor when one exists.
        for (SearchType type : SearchBuiltinTypes.builtInTypes()) {
            if (type.uri != null) {
                String uriString = type.uri.toString();

                SearchSystem.URI_MIME_MANAGER.register(uriString, type.mime.mime);
            }

            SearchSystem.MIME_MANAGER.register(type.mime.mime, type.mime);
            if (type.extractor != null) {
                ContentSystem.EXTRACTOR_MANAGER.register(type.mime.mime, type.extractor);
            }
        }
    }

    public static void initDynamicLibrary() {
        File dir = currentContext.getDir("lib", Context.MODE_PRIVATE);
        String libName;
        // The ABI property picks the asset: exactly "x86" (case ignored) selects the x86 build;
        // anything else, including an empty result, selects the ARM build.
        if ("x86".equalsIgnoreCase(SearchUtil.get("ro.product.cpu.abi", ""))) {
            libName = "libimdict-jni-x86.so";
        } else {
            libName = "libimdict-jni-arm.so";
        }

        File file = new File(dir, "libimdict-jni.so");
        // The library is copied only when absent, so an existing file is kept as is across later
        // inits.
        if (!file.exists()) {
            if (SearchUtil.LOGD) {
                LoggerFactory.logger.info(SearchGlobalSession.class,"initDynamicLibrary: not exist.");
            }
            try {
                file.createNewFile();
                InputStream is = currentContext.getAssets().open(libName);
                boolean copied = SearchUtil.copyToFile(is, file);
                if (!copied) {
                    // A failed copy removes the partial file, so the next init tries again instead
                    // of treating it as present.
                    file.delete();
                }
                if (SearchUtil.LOGD) {
                    LoggerFactory.logger.info(SearchGlobalSession.class,"initDictionary: copy libimdict-jni.so ", copied);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Also removes the file created above when opening the asset or copying throws.
                file.delete();
            }
        } else {
            if (SearchUtil.LOGD) {
                LoggerFactory.logger.info(SearchGlobalSession.class,"initDynamicLibrary: exist.");
            }
        }
    }
}
