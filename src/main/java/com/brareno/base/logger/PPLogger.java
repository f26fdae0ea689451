package com.brareno.base.logger;

/**
 * SDK logger; messages are String.format patterns.
 */
public interface PPLogger {
    void d(String format, Object... args);

    void i(String format, Object... args);

    void w(String format, Object... args);

    void e(String format, Object... args);
}
