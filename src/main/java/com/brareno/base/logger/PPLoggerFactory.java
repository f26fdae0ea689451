/*
 * Hands out a new PPLoggerImpl on each call, named after the given class.
 */
package com.brareno.base.logger;

public class PPLoggerFactory {
    private PPLoggerFactory() {}

    public static PPLogger getLogger(Class<?> cls) {
        return new PPLoggerImpl(cls);
    }
}
