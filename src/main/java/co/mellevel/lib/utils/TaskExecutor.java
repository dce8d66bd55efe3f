/*
 * Provides one lazily created executor for the whole process, backed by a cached thread pool that
 * starts threads as tasks arrive and reuses idle ones.
 */
package co.mellevel.lib.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the library's background work on a shared thread pool.
 */
public class TaskExecutor {
    private static volatile TaskExecutor instance;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static TaskExecutor getInstance() {
        // Double-checked locking: the volatile field makes the built instance visible to other
        // threads once it is assigned.
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
