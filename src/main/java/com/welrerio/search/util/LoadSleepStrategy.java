/*
 * Sleep strategy that chooses a pause length from a shared start timestamp and the screen state,
 * then waits for CPUManager before returning. switchStrategy sets or clears the timestamp under
 * mLock, and sleep reads and clears it under the same lock.
 */
package com.welrerio.search.util;

import android.content.Intent;
import android.os.SystemClock;

import com.welrerio.search.core.ScreenStateReceiver;

import java.util.concurrent.locks.ReentrantLock;

/**
 * ClassName: LoadSleepStrategy
 * Function: Control the sleep interval
 */

public class LoadSleepStrategy implements SleepStrategy {
    /**
     * Zero means no hold window is open; because the field is static, one switchStrategy call
     * affects every instance.
     */
    private static long mStart = 0;
    private static final long FIXED_DELAY_3 = (long)5 * 1000L; // 5 seconds
    private static ReentrantLock mLock = new ReentrantLock();
    private CPUManager mCPUManager = CPUManager.getInstance();
    
    // Used to control the start flag
    public static void switchStrategy(Intent start) {
        mLock.lock();
        try {
            // Only these two actions open the window; any other intent passed in closes it.
            if ("art.sync.BATCH_DATA_ACTION_BEGIN".equals(start.getAction()) || 
                "com.welrerio.action.START_SEARCH".equals(start.getAction())) {
                mStart = SystemClock.elapsedRealtime();
                if (SearchUtil.LOGD)
                    LoggerFactory.logger.info(LoadSleepStrategy.class, "stop search from ", mStart);
            } else {
                mStart = 0;
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void sleep(long timeouts) throws InterruptedException {
        long scaleTimeouts = timeouts;
        
        // When the screen is off, the pause is a quarter of the requested one, e.g. 60000 ms
        // becomes 15000 ms.
        long baseTimeout15s = scaleTimeouts / 4;
        if (mStart != 0) {
            long now = SystemClock.elapsedRealtime();
            
            mLock.lock();
            try {
                // FIXED_DELAY_3 * 60 is 300000 ms, so the window lasts five minutes. Once it
                // expires, mStart is reset, and later calls skip this branch until switchStrategy
                // opens it again.
                if (now > mStart + FIXED_DELAY_3 * 60) {
                    if (SearchUtil.LOGD)
                        LoggerFactory.logger.info(LoadSleepStrategy.class, "Start search due to time out, now is: ", now,
                                "Start is: ", mStart);
                    mStart = 0;
                    if (!ScreenStateReceiver.mScreenOn) {
                        scaleTimeouts = baseTimeout15s;
                    }
                } else {
                    if (SearchUtil.LOGD)
                        LoggerFactory.logger.info(LoadSleepStrategy.class, "Still stop search now is: ", now);
                    // Inside the window, every sleep lasts a fixed 5 seconds, whatever timeout was
                    // requested.
                    scaleTimeouts = FIXED_DELAY_3;
                }
            } finally {
                mLock.unlock();
            }
        } else if (!ScreenStateReceiver.mScreenOn) {
            scaleTimeouts = baseTimeout15s;
        }

        // CPU sleeps
        Thread.sleep(scaleTimeouts);
        // This call runs after the sleep, so the total pause can be longer than scaleTimeouts.
        mCPUManager.waitForCPUReady();
    }

}
