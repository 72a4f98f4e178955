/*
 * Holds which result categories search may cover, as mime-to-Boolean pairs kept in a registry and
 * mirrored in the "search_preference" shared preferences file. init only stores the context. The
 * first getPreferences, getSearchPreferences or commit loads the file, or seeds defaults and
 * writes them back when the file is empty. commit writes the whole registry, and resetPreference
 * re-seeds the defaults and writes again.
 */
package com.welrerio.search.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.welrerio.search.util.LoggerFactory;
import com.welrerio.search.util.SearchRegistry;
import com.welrerio.search.util.SearchUtil;

import java.util.Map;

public class SearchPreferenceManager {
    private static final String SEARCH_PREFERENCE = "search_preference";
    private SearchRegistry<String, Boolean> _preferences = new SearchRegistry<String, Boolean>();
    private SharedPreferences _searchPreferences;

    private static Context _context;
    private static SearchPreferenceManager _instance;

    /**
     * Must be called before the first load, since the loader opens the preferences file through
     * this context.
     */
    public static void init(Context context) {
        _context = context;
    }

    /**
     * Creates the single instance lazily on first use.
     */
    public static SearchPreferenceManager getInstance() {
        if (_instance != null) {
            return _instance;
        } else {
            _instance = new SearchPreferenceManager();
            return _instance;
        }
    }

    public SearchRegistry<String, Boolean> getPreferences() {
        ensureIntializePreference();
        return _preferences;
    }

    public SharedPreferences getSearchPreferences() {
        ensureIntializePreference();
        return _searchPreferences;
    }

    private void ensureIntializePreference() {
        if (_searchPreferences == null) {
            _searchPreferences = _context.getSharedPreferences(SEARCH_PREFERENCE, Context.MODE_PRIVATE);
            Map<String, ?> preferences = _searchPreferences.getAll();
            // An empty file means nothing was saved yet: each category from
            // SearchResultList.getResultList that passes the package check is registered as
            // searchable and saved at once.
            if (preferences.size() == 0) {
                initPreference();
                commit();
            } else {
                for (Map.Entry<String, ?> entry : preferences.entrySet()) {
                    String mime = entry.getKey();
                    // Each stored value is cast to Boolean, so every key read here is expected to
                    // hold a boolean.
                    Boolean searchable = (Boolean) entry.getValue();
                    _preferences.register(mime, searchable);
                }
            }
        }
    }

    public void commit() {
        ensureIntializePreference();
        SharedPreferences.Editor editor = _searchPreferences.edit();

        for (Map.Entry<String, Boolean> entry : _preferences.entrySet()) {
            String mime = entry.getKey();
            Boolean searchable = entry.getValue();
            if (SearchUtil.LOGD) {
                LoggerFactory.logger.info(getClass(), mime, "=", searchable);
            }
            // All entries go through one editor, and commit writes them synchronously before
            // returning.
            editor.putBoolean(mime, searchable);
        }

        editor.commit();
    }

    private void initPreference() {
        String[] list = SearchResultList.getResultList();
        for (String m : list) {
            if (checkPackageInfo(m)) {
                _preferences.register(m, true);// default to be searchable
            }
        }
    }

    /*
     * Returns false only for the notes category when the notes package is not installed.
     */
    private boolean checkPackageInfo(String mimeCategory) {
        PackageManager pm;
        boolean result = true;
        try {
            pm = SearchGlobalSession.currentContext.getPackageManager();
            if (mimeCategory.equalsIgnoreCase("notes")) {
                // Called only for the exception it may throw; the returned package info is not
                // used.
                pm.getPackageInfo(SearchBuiltinMimes.NOTES.packageName, PackageManager.GET_ACTIVITIES);
            }
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        }
        return result;
    }

    public void resetPreference() {
        ensureIntializePreference();
        initPreference();
        commit();
    }
}
