/*
 * Provides one shared core word dictionary held in native code. The first getInstance call creates
 * it and loads the coredict.wma asset through the session's AssetManager, and then isEqual,
 * getPrefixMatch and getFrequency query it natively.
 */
package org.apache.lucene.analysis.cn.smart.hhmm;

import android.content.res.AssetManager;

import com.welrerio.search.core.SearchGlobalSession;

class WordDictionaryJni extends AbstractDictionary {
    private static WordDictionaryJni singleInstance;

    private WordDictionaryJni() {
    }

    /**
     * Synchronized so that concurrent first calls load the asset only once.
     */
    public static synchronized WordDictionaryJni getInstance() {
        if (singleInstance == null) {
            singleInstance = new WordDictionaryJni();
            singleInstance.loadFromAsset(SearchGlobalSession.currentContext
                    .getAssets(), "coredict.wma");
        }
        return singleInstance;
    }


    public native void loadFromAsset(AssetManager am, String filePath);


    public native boolean isEqual(char[] charArray, int position);

    public native int getPrefixMatch(char[] charArray, int position);

    /**
     * Starts matching at index 0 of the array.
     */
    public int getPrefixMatch(char[] charArray) {
        return getPrefixMatch(charArray, 0);
    }

    public native int getFrequency(char[] carray);

    static {
        // Runs at class initialization, before any native method can be called.
        System.load("/data/data/com.welrerio.richmessage/app_lib/libimdict-jni.so");
    }
}
