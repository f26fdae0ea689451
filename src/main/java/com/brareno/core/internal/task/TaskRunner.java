/*
 * Runs SingleRunningAsyncTasks one at a time per task name. requestAndExec posts each start to the
 * handler, and finished, called when a task ends, starts the next queued one. The waiting map is
 * the only shared state.
 */
package com.brareno.core.internal.task;

import android.os.AsyncTask;
import android.os.Handler;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts SingleRunningAsyncTasks on the given handler's thread. A task whose name is already
 * running waits until the running one has ended.
 */
public final class TaskRunner {
    /**
     * A key that is present, even with an empty deque, marks that name as running; the deque holds
     * the starts that wait.
     */
    private static final Map<String, ArrayDeque<Runnable>> waiting = new HashMap<String, ArrayDeque<Runnable>>();

    private TaskRunner() {
    }

    public static <R, P> AsyncTask<P, Integer, R> requestAndExec(Handler handler, final SingleRunningAsyncTask<R, P> task, final P param) {
        final Runnable start = new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                task.execute(param);
            }
        };
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (waiting) {
                    ArrayDeque<Runnable> queue = waiting.get(task.getTaskName());
                    if (queue != null) {
                        queue.add(start);
                        return;
                    }
                    waiting.put(task.getTaskName(), new ArrayDeque<Runnable>());
                }
                start.run();
            }
        });
        // Returned before the posted start has run, so the task may still be waiting in a queue.
        return task;
    }

    static void finished(SingleRunningAsyncTask<?, ?> task) {
        Runnable next;
        synchronized (waiting) {
            ArrayDeque<Runnable> queue = waiting.get(task.getTaskName());
            next = queue == null ? null : queue.poll();
            // Example: A1 runs and A2 is queued; A1's end starts A2; A2's end finds nothing, so
            // the key goes and the next request starts at once.
            if (next == null) {
                waiting.remove(task.getTaskName());
            }
        }
        if (next != null) {
            next.run();
        }
    }
}
