/*
 * Static front for the older util.PPLogger name; its level is PPLoggerImpl's one shared static
 * level, so setting it changes every logger.
 */
package com.brareno.base.manager;

import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.logger.PPLoggerImpl;
import com.brareno.base.util.PPLogger;

public class PPLoggerManager {
    private PPLoggerManager() {}

    public static PPLogger getLogger(Class<?> cls) {
        // The cast holds because PPLoggerImpl implements both logger interfaces.
        return (PPLogger) PPLoggerFactory.getLogger(cls);
    }

    public static void setLogLevel(int level) {
        PPLoggerImpl.setLogLevel(level);
    }

    public static int getLogLevel() {
        return PPLoggerImpl.getLogLevel();
    }
}
