package com.welrerio.search.util;

/**
 * Logger writing to System.out and System.err, used until the session sets SearchLogger.
 */
public class SystemOutLogger implements Logger {

    @Override
    public void info(Class<?> cls, Object... objects) {
        System.out.println(SearchLogger.format(cls, objects));
    }

    @Override
    public void info(Class<?> cls, Throwable t) {
        System.out.println(cls.getSimpleName());
        t.printStackTrace(System.out);
    }

    @Override
    public void error(Class<?> cls, Object... objects) {
        System.err.println(SearchLogger.format(cls, objects));
    }

    @Override
    public void error(Class<?> cls, Throwable t) {
        System.err.println(cls.getSimpleName());
        t.printStackTrace();
    }
}
