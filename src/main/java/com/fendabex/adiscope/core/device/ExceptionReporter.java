package com.fendabex.adiscope.core.device;

/**
 * Uncaught-exception handler that logs an exception thrown from SDK code before handing it to the
 * handler it wraps; report() logs a caught one. wrap, of and create are the same factory.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler next;

    private ExceptionReporter(Thread.UncaughtExceptionHandler next) {
        this.next = next;
    }

    public static ExceptionReporter wrap(Thread.UncaughtExceptionHandler handler) {
        // Wrapping a reporter again would log every exception twice.
        return handler instanceof ExceptionReporter ? (ExceptionReporter) handler : new ExceptionReporter(handler);
    }

    public static ExceptionReporter of(Thread.UncaughtExceptionHandler handler) {
        return wrap(handler);
    }

    public static ExceptionReporter create(Thread.UncaughtExceptionHandler handler) {
        return wrap(handler);
    }

    public void report(Thread thread, Throwable t) {
        Logger.error("exception on " + (thread == null ? "?" : thread.getName()), t);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable t) {
        for (StackTraceElement element : t.getStackTrace()) {
            if (element.getClassName().startsWith("com.fendabex.adiscope")) {
                report(thread, t);
                break;
            }
        }
        if (next != null) {
            next.uncaughtException(thread, t);
        }
    }
}
