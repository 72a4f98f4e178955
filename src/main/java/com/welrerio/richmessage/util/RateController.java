package com.welrerio.richmessage.util;

import java.util.LinkedList;

import android.content.Context;

/**
 * Limits how many MMS are sent in an hour: a sender asks {@link #isLimitSurpassed()} before
 * sending and calls {@link #update()} after each send.
 */
public class RateController {
    private static final int RATE_LIMIT = 100;
    private static final long ONE_HOUR = 60 * 60 * 1000;

    private static RateController sInstance;

    private final LinkedList<Long> mSent = new LinkedList<Long>();

    private RateController(Context context) {
    }

    public static void init(Context context) {
        if (sInstance == null) {
            sInstance = new RateController(context);
        }
    }

    public static RateController getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Uninitialized.");
        }
        return sInstance;
    }

    public synchronized boolean isLimitSurpassed() {
        long oneHourAgo = System.currentTimeMillis() - ONE_HOUR;
        while (!mSent.isEmpty() && mSent.getFirst() < oneHourAgo) {
            mSent.removeFirst();
        }
        return mSent.size() >= RATE_LIMIT;
    }

    public synchronized void update() {
        mSent.addLast(System.currentTimeMillis());
    }
}
