/*
 * Builds a LoadedConfig from ConfigStore's rooted tags and busybox flag. init submits a
 * MultiRunnable task to a single-thread executor and keeps its Future. getConfig waits on that
 * Future before returning the config field, which loadConfig sets. preload runs loadConfig
 * directly on the caller's thread.
 */
package ru.cydatia.sdk;

import android.content.Context;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;

/**
 * Loads the SDK configuration once on a single background thread.
 * <p>
 * Readers of the configuration wait for that load to finish before getting the result.
 */
final class ConfigLoader {

    /**
     * One worker thread, so submitted tasks run one after another in submission order.
     */
    private static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new BackgroundThreadFactory());

    /**
     * Set only by init; while it is null, getConfig returns at once without waiting.
     */
    private static Future<?> loadTask;
    /**
     * volatile so a value written on the loading thread is visible to readers; null until a load
     * finishes.
     */
    private static volatile LoadedConfig config;
    private static volatile boolean initialized = false;

    private static Thread newDaemonThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    }

    private static void loadConfig(Context context) {
        ConfigStore store = new ConfigStore(context);

        JSONArray rootedTags = store.getRootedTags();
        boolean busybox = store.hasBusybox();
        // rooted is false when no root check holds.
        config = new LoadedConfig(rootedTags.length() > 0, rootedTags, busybox);
    }

    /**
     * Being synchronized together with the initialized flag means only the first call submits a
     * task. Later calls return at once, even when they pass another context.
     */
    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }

        initialized = true;
        loadTask = executor.submit(new MultiRunnable(1,context));
    }

    public static LoadedConfig getConfig() {
        // If the task failed or the wait was interrupted, the exception is dropped and the
        // returned config may be null.
        awaitLoad();
        return config;
    }

    private static void awaitLoad() {
        Future<?> task = loadTask;

        if (task != null) {
            try {
                task.get();
            } catch (InterruptedException | ExecutionException ignored) {
            }
        }
    }


    public static void preload(Context context) {
        loadConfig(context);
    }

    public static Thread newThread(Runnable runnable) {
        return newDaemonThread(runnable);
    }

    /**
     * Holds the three loaded values unchanged after construction; the JSONArray reference is
     * handed out as is.
     */
    public static class LoadedConfig {

        private final boolean rooted;
        private final JSONArray rootedTags;
        private final boolean busybox;

        public LoadedConfig(boolean rooted, JSONArray rootedTags, boolean busybox) {
            this.rooted = rooted;
            this.rootedTags = rootedTags;
            this.busybox = busybox;
        }

        public boolean isRooted() {
            return rooted;
        }

        public JSONArray getRootedTags() {
            return rootedTags;
        }

        public boolean hasBusybox() {
            return busybox;
        }

    }

}
