/*
 * Runs SDK work off the calling thread on one static pool that every caller shares. submit hands
 * back a Future to wait on or cancel, and execute returns nothing.
 */
package ru.cydatia.sdk;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Background pool for collection and sending work.
 */
final class TaskRunner {
    /**
     * A cached pool starts a new thread whenever none is idle, with no upper bound, and reuses
     * idle threads. With execute, a thrown exception goes to the thread's uncaught handler; with
     * submit, it is kept in the Future.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool(new BackgroundThreadFactory());

    public static <T> Future<T> submit(Callable<T> task) {
        return pool.submit(task);
    }

    public static Future<?> submit(Runnable task) {
        return pool.submit(task);
    }

    public static void execute(Runnable task) {
        pool.execute(task);
    }
}
