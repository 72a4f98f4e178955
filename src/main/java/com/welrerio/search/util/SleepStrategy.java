package com.welrerio.search.util;

/**
 * How the indexer waits between two pieces of work.
 */
public interface SleepStrategy {
    void sleep(long timeouts) throws InterruptedException;
}
