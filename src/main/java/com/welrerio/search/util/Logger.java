/*
 * Logging contract with info and error levels, for varargs messages or throwables.
 */
package com.welrerio.search.util;

public interface Logger {
    public void info(Class<?> cls, Object... objcts);
    public void info(Class<?> cls, Throwable t);
    public void error(Class<?> cls, Object... objcts);
    public void error(Class<?> cls, Throwable t);
}
