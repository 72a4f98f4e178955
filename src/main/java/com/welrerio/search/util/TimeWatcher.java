package com.welrerio.search.util;

/**
 * Measures the time between start() and show() on the calling thread, and logs it when LOGD.
 */
public class TimeWatcher {

    private static final ThreadLocal<TimeWatcher> WATCHERS = new ThreadLocal<TimeWatcher>() {
        @Override
        protected TimeWatcher initialValue() {
            return new TimeWatcher();
        }
    };

    private long _start = System.currentTimeMillis();

    /**
     * The watcher of the calling thread, restarted.
     */
    public static TimeWatcher getInstance() {
        TimeWatcher watcher = WATCHERS.get();
        watcher.start();
        return watcher;
    }

    public void start() {
        _start = System.currentTimeMillis();
    }

    public void show(Class<?> cls, String message) {
        if (SearchUtil.LOGD) {
            LoggerFactory.logger.info(cls, message, " ", System.currentTimeMillis() - _start, " ms");
        }
    }
}
