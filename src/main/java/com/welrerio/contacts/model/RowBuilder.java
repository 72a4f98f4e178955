package com.welrerio.contacts.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Entity;

/**
 * Wraps a ContentProviderOperation builder, optionally together with the
 * values of an existing entity row. The with* methods delegate to the builder.
 */
class RowBuilder {
    /**
     * cv holds the source entity row's values when built from one, otherwise null. It is never
     * passed to the builder.
     */
    ContentProviderOperation.Builder builder;
    ContentValues cv;


    public RowBuilder(ContentProviderOperation.Builder b) {
        builder = b;
    }

    public RowBuilder(ContentProviderOperation.Builder b, Entity.NamedContentValues e) {
        builder = b;
        cv = e.values;
    }


    /**
     * Builds only what was set through the with* methods.
     */
    ContentProviderOperation build() {
        return builder.build();
    }

    RowBuilder withValue(String key, Object value) {
        builder.withValue(key, value);
        return this;
    }

    RowBuilder withValueBackReference(String key, int previousResult) {
        builder.withValueBackReference(key, previousResult);
        return this;
    }

    RowBuilder withValues(ContentValues values) {
        builder.withValues(values);
        return this;
    }
}
