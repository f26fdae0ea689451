package com.fendabex.adiscope.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Work asked for before the SDK was initialized (CoreManager.runWhenReady). run() is called at the
 * end of each initialize and runs the waiting tasks once initialization has succeeded; after a
 * failure they keep waiting for the next initialize.
 */
public final class PostInitTask {
    private static final List<Runnable> TASKS = new ArrayList<>();

    private PostInitTask() {
    }

    static void add(Runnable task) {
        synchronized (TASKS) {
            TASKS.add(task);
        }
    }

    public static void run() {
        if (!CoreManager.getInstance().isInitialized()) {
            return;
        }
        List<Runnable> tasks;
        synchronized (TASKS) {
            tasks = new ArrayList<>(TASKS);
            TASKS.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }
}
