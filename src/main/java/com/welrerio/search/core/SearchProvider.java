package com.welrerio.search.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.welrerio.search.adapt.SearchException;
import com.welrerio.search.adapt.SearcherCursor;
import com.welrerio.search.util.LoggerFactory;

/**
 * Message full-text search: query(content://search_msg/<encoded query>) returns a SearcherCursor
 * whose rows are read through respond(). Read only.
 */
public class SearchProvider extends ContentProvider {

    public static final String AUTHORITY = "search_msg";

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * null when the query can't be run.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SearchGlobalSession.init(getContext().getApplicationContext());
        String query = uri.getLastPathSegment();
        if (query == null) {
            return null;
        }
        try {
            return new SearcherCursor(query);
        } catch (SearchException e) {
            LoggerFactory.logger.error(getClass(), e);
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("search_msg is read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("search_msg is read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("search_msg is read only");
    }
}
