/*
 * Holds the state of one transaction: a status code from the constants below, the content URI it
 * works on, and whether this is the final try. Every accessor is synchronized on the instance, so
 * a thread reading a value sees the latest write, and the setters are package-private, so only
 * code in this package changes the state.
 */
package com.welrerio.richmessage.transaction;

import android.net.Uri;

public class TransactionState {
    // Current State of the transaction service
    public static final int IDLE     = 0;
    public static final int RUNNING  = 1;
    public static final int SUCCESS  = 2;
    public static final int FAILED   = 3;

    public static final int TRANSIENT_FAILED = 4;
    public static final int MANUAL_DW_READY = 5;
    
    private int mState;
    private Uri mContentUri; 
    private boolean mIsFinalTry;

    public TransactionState() {
        mState       = IDLE;
        mContentUri  = null; 
        mIsFinalTry  = false; 
    }

    public synchronized int getState() {
        return mState;
    }

    synchronized void setState(int state) {
        mState = state;
    }

    public synchronized Uri getContentUri() {
        return mContentUri;
    }

    synchronized void setContentUri(Uri uri) {
        mContentUri = uri;
    }

    synchronized void setIsFinalTry(boolean isFinal) {
        mIsFinalTry = isFinal;
    }

    synchronized boolean getIsFinalTry() {
        return mIsFinalTry;
    }

}
