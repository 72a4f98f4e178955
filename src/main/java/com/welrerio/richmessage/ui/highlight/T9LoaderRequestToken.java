/*
 * Abstract request that pairs a hash key with a target View; subclasses implement onLoadDataItem
 * to produce a data object and onUpdateView to apply raw data to that view.
 */
package com.welrerio.richmessage.ui.highlight;

import android.view.View;

abstract class T9LoaderRequestToken {

    private String mHashKey;
    private View mKeyView;

    public View getKeyView() {
        return mKeyView;
    }

    public void setKeyView(final View keyView) {
        mKeyView = keyView;
    }

    public String getHashKey() {
        return mHashKey;
    }

    public void setHashKey(final String hashKey) {
        mHashKey = hashKey;
    }

    protected T9LoaderRequestToken() {

    }

    public abstract Object onLoadDataItem();

    public abstract void onUpdateView(Object rawData);
}
