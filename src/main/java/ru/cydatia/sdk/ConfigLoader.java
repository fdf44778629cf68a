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

    private static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new BackgroundThreadFactory());

    private static Future<?> loadTask;
    private static volatile LoadedConfig config;
    private static volatile boolean initialized = false;

    private static Thread newDaemonThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        // A daemon thread does not keep the process alive on its own.
        thread.setDaemon(true);
        return thread;
    }

    private static void loadConfig(Context context) {
        ConfigStore store = new ConfigStore(context);

        JSONArray configItems = store.getItems();
        boolean labelProviderConfigValue = store.isEnabled();
        // hasItems is false when the stored array is empty.
        config = new LoadedConfig(configItems.length() > 0, configItems, labelProviderConfigValue);
    }

    /**
     * Only the first call submits a load, and later calls and their contexts are ignored.
     */
    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }

        initialized = true;
        loadTask = executor.submit(new MultiRunnable(1,context));
    }

    public static LoadedConfig getConfig() {
        awaitLoad();
        return config;
    }

    /**
     * Blocks until the load ends. Failures and interrupts are swallowed, so config may still be
     * null. Before init this returns at once.
     */
    private static void awaitLoad() {
        Future<?> task = loadTask;

        if (task != null) {
            try {
                task.get();
            } catch (InterruptedException | ExecutionException ignored) {
            }
        }
    }


    /**
     * Loads synchronously on the caller's thread, outside the executor.
     */
    public static void preload(Context context) {
        loadConfig(context);
    }

    public static Thread newThread(Runnable runnable) {
        return newDaemonThread(runnable);
    }

    public static class LoadedConfig {

        private final boolean hasItems;
        private final JSONArray items;
        private final boolean enabled;

        public LoadedConfig(boolean hasItems, JSONArray items, boolean enabled) {
            this.hasItems = hasItems;
            this.items = items;
            this.enabled = enabled;
        }

        public boolean hasItems() {
            return hasItems;
        }

        public JSONArray getItems() {
            return items;
        }

        public boolean isEnabled() {
            return enabled;
        }

    }

}
