/*
 * Provides one shared bigram dictionary whose data lives in native code. The first getInstance
 * call creates it and loads the bigramdict.wma asset through the current session's AssetManager,
 * after which getFrequency answers lookups natively.
 */
package org.apache.lucene.analysis.cn.smart.hhmm;

import android.content.res.AssetManager;

import com.welrerio.search.core.SearchGlobalSession;

class BigramDictionaryJni extends AbstractDictionary {
    private static BigramDictionaryJni singleInstance;

    private BigramDictionaryJni() {
    }

    /**
     * Synchronized so that concurrent first calls create and load the dictionary only once.
     */
    public static synchronized BigramDictionaryJni getInstance() {
        if (singleInstance == null) {
            singleInstance = new BigramDictionaryJni();
            singleInstance.loadFromAsset(SearchGlobalSession.currentContext
                    .getAssets(), "bigramdict.wma");
        }
        return singleInstance;
    }


    public native void loadFromAsset(AssetManager assets, String filePath);

    public native int getFrequency(char[] carray);

    static {
        // Runs at class initialization, so the library is present before any native method runs.
        System.load("/data/data/com.welrerio.richmessage/app_lib/libimdict-jni.so");
    }
}
