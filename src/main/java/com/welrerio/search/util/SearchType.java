package com.welrerio.search.util;

import android.net.Uri;

import com.welrerio.search.core.extractors.AbstractExtractor;

/**
 * One searchable source: its content uri (may be null), its mime and the extractor of its rows.
 */
public class SearchType {

    public Uri uri;

    public Mime mime;

    public AbstractExtractor extractor;

    public SearchType(Uri uri, Mime mime, AbstractExtractor extractor) {
        this.uri = uri;
        this.mime = mime;
        this.extractor = extractor;
    }
}
