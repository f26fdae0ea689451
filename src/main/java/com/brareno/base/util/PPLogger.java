package com.brareno.base.util;

/**
 * The older logger name; PPLoggerManager hands out the same logger as PPLoggerFactory.
 */
public interface PPLogger {
    void d(String format, Object... args);
}
