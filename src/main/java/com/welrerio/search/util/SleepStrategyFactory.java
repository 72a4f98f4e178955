package com.welrerio.search.util;

public class SleepStrategyFactory {

    private static SleepStrategy _default = new SleepStrategy() {
        @Override
        public void sleep(long timeouts) throws InterruptedException {
            Thread.sleep(timeouts);
        }
    };

    private SleepStrategyFactory() {
    }

    public static void setDefaultSleepStrategy(SleepStrategy strategy) {
        _default = strategy;
    }

    public static SleepStrategy getDefaultSleepStrategy() {
        return _default;
    }
}
