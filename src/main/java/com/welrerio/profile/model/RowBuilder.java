/*
 * Wraps a ContentProviderOperation.Builder so values can be chained: each with method forwards to
 * the builder and returns this, and build yields the operation. The second constructor also keeps
 * a named sub-value's ContentValues in cv.
 */
package com.welrerio.profile.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Entity;

class RowBuilder {

    ContentValues cv;
    ContentProviderOperation.Builder builder;
    public RowBuilder(ContentProviderOperation.Builder bd) {
        builder = bd;
    }
    public RowBuilder(ContentProviderOperation.Builder bd, Entity.NamedContentValues subValue) {
        builder = bd;
        cv = subValue.values;
    }

    ContentProviderOperation build() {
        return builder.build();
    }

    RowBuilder withValue(String key, Object value) {
        builder.withValue(key, value);
        return this;
    }
    RowBuilder withValueBackReference(String key, int value) {
        builder.withValueBackReference(key, value);
        return this;
    }

    /**
     * The parameter shadows the cv field, so the argument is forwarded, not the values kept by the
     * constructor.
     */
    RowBuilder withValues(ContentValues cv) {
        builder.withValues(cv);
        return this;
    }
}
