/*
 * Runs the SDK's collection lifecycle as one process-wide singleton. A caller sets the application
 * context once, then start(team) sets up the session config, creates a worker HandlerThread and a
 * main-thread Handler, and posts a DelegatingRunnable to the worker. initialize then builds the
 * store, loads config, creates and attaches the collectors, marks the manager ready, queues a
 * first fingerprint and schedules the periodic tracking task. Sends go through sendAsync to the
 * worker, where buildPayload runs every collector in parallel and merges their results before
 * FingerprintClient gets them, while lastFingerprintTime and lastTrackingTime throttle later
 * sends.
 */
package ru.cydatia.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import ru.cydatia.sdk.exc.CybertonicaInitializationException;

/**
 * Internal manager that wires collectors and the session lifecycle.
 */
class CybertonicaManager {
    /**
     * Created eagerly at class load; every static helper below reads or writes this one object,
     * including its application Context.
     */
    @SuppressLint("StaticFieldLeak")
    private static final CybertonicaManager instance = new CybertonicaManager();
    private Context appContext;

    // Persistent app-wide session store
    private SessionStore store;
    /**
     * Keyed by data type and built in setupCollectors, so it stays null until initialize has run;
     * lifecycle callbacks check ready before touching it.
     */
    private Map<Cybertonica.Type, DataCollector> collectors;
    /**
     * Receives alerts on the main thread; start falls back to SdkUtils.createDefault() only when
     * no listener was set before it.
     */
    private ValueCallback listener;

    /**
     * Set only in start, so post, postDelayed and onTrackTick all need start to have run first.
     */
    private Handler workerHandler;
    private Handler mainHandler;
    /**
     * started is set in start and ready at the end of initialize; in this class paused is read
     * only by onTrackTick.
     */
    private boolean started = false;
    private boolean ready = false;
    private boolean paused = false;

    private String encryptedAlerts;
    /**
     * Zero until the first fingerprint send; onAppStateChanged treats zero as no fingerprint yet
     * and skips its refresh.
     */
    private Long lastFingerprintTime = 0L;
    private Long lastTrackingTime = 0L;
    /**
     * The same runnable object is removed before each re-post in onTrackTick, so only one copy
     * stays queued.
     */
    private final Runnable periodicTrackRunnable = new DelegatingRunnable(this, 1);

    /**
     * Static bridges into the private methods collectAndSend, initialize, notifyListener and
     * logUncaught.
     */
    public static void dispatchCollect(CybertonicaManager manager, CollectionType type) {
        manager.collectAndSend(type);
    }

    public static void dispatchInitialize(CybertonicaManager manager) {
        manager.initialize();
    }

    public static void dispatchNotify(CybertonicaManager manager, String encryptedAlerts) {
        manager.notifyListener(encryptedAlerts);
    }

    public static void dispatchUncaught(Thread thread, Throwable throwable) {
        logUncaught(thread, throwable);
    }

    public static CybertonicaManager getInstance() {
        return instance;
    }

    public static SessionStore getStore() {
        return instance.store;
    }

    public static void setContext(Context context) {
        // Only the first context is kept; later calls return early, so the context cannot be
        // swapped once set.
        if (instance.appContext != null) {
            // avoid re-setting
            return;
        }
        instance.appContext = context;
    }

    // Instantiate and wire all collectors.
    private void setupCollectors() {
        collectors = new HashMap<>();
        collectors.put(Cybertonica.Type.CYBERTONICA_INNER, new SessionInfoProvider(appContext));
        collectors.put(Cybertonica.Type.CYBERTONICA_INFO, new AppInfoProvider(appContext));
        collectors.put(Cybertonica.Type.TOUCH_EVENT, new TouchCollector(appContext));
        collectors.put(Cybertonica.Type.DEVICE, new DeviceCollector(appContext));
        collectors.put(Cybertonica.Type.DISPLAY_INFO, new DisplayCollector(appContext));
        collectors.put(Cybertonica.Type.OS, new SystemInfoCollector(appContext));
        collectors.put(Cybertonica.Type.BATTERY, new BatteryCollector(appContext));
        collectors.put(Cybertonica.Type.NETWORK, new NetworkInfoCollector(appContext));
        collectors.put(Cybertonica.Type.MOTION, new MotionSensorProvider(appContext));
        collectors.put(Cybertonica.Type.DEVICE_SETTINGS, new SettingsCollector(appContext));
        collectors.put(Cybertonica.Type.CPU, new CpuInfoCollector(appContext));
        collectors.put(Cybertonica.Type.SIGNALS, new ScreenshotSignals(appContext));
        collectors.put(Cybertonica.Type.BLUETOOTH, new BluetoothInfoCollector(appContext));

        // drop collectors of disabled data types
        for (Cybertonica.Type type : SessionConfig.getDisabledTypes()) {
            // Disabled collectors are detached and never attached, so they appear in no payload
            // and get no lifecycle callback.
            DataCollector removed = collectors.remove(type);
            if (removed != null) removed.detach();
        }

        // Attaching happens after filtering so only enabled collectors register, for example
        // TouchCollector hooking into TouchListenerView.
        for (DataCollector collector : collectors.values()) {
            collector.attach();
        }
    }

    // Start the manager and spin up the background worker thread.
    public void start(String team) throws CybertonicaInitializationException {
        // start needs setContext first; without a context it throws before any thread or config is
        // created.
        if (appContext == null)
            throw new CybertonicaInitializationException();
        SessionConfig.setup(team);
        if (listener == null) {
            listener = SdkUtils.createDefault();
        }

        // All collection runs on this dedicated worker thread. The main-thread handler only
        // delivers results to the listener and the captcha callbacks.
        HandlerThread handlerThread = new HandlerThread("CybertonicaHandlerThread");
        // CrashHandler receives anything thrown on the worker thread and not caught there.
        handlerThread.setUncaughtExceptionHandler(new CrashHandler());
        handlerThread.start();
        this.workerHandler = new Handler(handlerThread.getLooper());
        // Main-looper handler; postToMain, and through it setEncryptedAlerts, rely on it.
        this.mainHandler = new Handler(appContext.getMainLooper());
        // Queued first on the worker handler, so it runs before any later post to that handler.
        workerHandler.post(new DelegatingRunnable(this, 0));
        started = true;
        Logger.logDebug("Cybertonica started with sessionId=" + SessionConfig.getSessionId());
        ConfigLoader.init(getContext());
        DeviceIdentifiers.startBackgroundInit();
    }

    // Trigger a send of either fingerprint or track payload on the worker thread.
    public void sendAsync(CollectionType type) {
        // Only queues the work; building and sending happen later when the worker thread runs the
        // DispatchRunnable.
        post(new DispatchRunnable(2, this, type));
    }

    private void collectAndSend(CollectionType type) {
        // An active circuit breaker skips the whole cycle, including the timestamp updates, so
        // throttling still measures from the last real collection.
        if (CircuitBreaker.getInstance().isActive()) return;
        JSONObject data = buildPayload(type);
        if (type == CollectionType.TRACKING) {
            // Timestamps are taken after the payload is built and before sending, so they mark the
            // end of collection, not the send result.
            lastTrackingTime = System.currentTimeMillis();
            FingerprintClient.sendTrack(data);
        }
        if (type == CollectionType.FINGERPRINT) {
            lastFingerprintTime = System.currentTimeMillis();
            FingerprintClient.sendFingerprint(data);
        }
    }

    public void onResume(@NonNull Activity activity) throws Exception {
        // Forwards only once started and initialized; earlier calls are dropped because collectors
        // is still null before initialize.
        if (started && ready) {
            for (DataCollector item : collectors.values()) {
                item.onResume(activity);
            }
        }
    }

    public String getEncryptedAlerts() {
        return encryptedAlerts;
    }

    public void setEncryptedAlerts(@NonNull String encryptedAlerts) {
        // Stored first so getEncryptedAlerts sees the value at once; the listener is called later
        // on the main thread.
        this.encryptedAlerts = encryptedAlerts;
        postToMain(new DispatchRunnable(this, encryptedAlerts));
    }

    public void onPause(@NonNull Activity activity) throws Exception {
        if (started && ready) {
            for (DataCollector item : collectors.values()) {
                item.onPause(activity);
            }
        }
    }

    private void notifyListener(String encryptedAlerts) {
        listener.onValue(encryptedAlerts);
    }

    public void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static void logUncaught(Thread thread, Throwable throwable) {
        Logger.logException("UncaughtException", throwable);
    }

    public Context getContext() {
        return appContext;
    }

    // Build combined payload for the requested type: fingerprint or tracking.
    @NonNull
    private synchronized JSONObject buildPayload(CollectionType type) {
        // buildPayload is synchronized, so overlapping fingerprint and tracking builds run one
        // after another. tlabel prefixes every StepTimer step, e.g. the wait for DEVICE in a
        // fingerprint is timed as fp_device.
        String tlabel = (type == CollectionType.FINGERPRINT) ? "fp" : "tr";
        StepTimer.getInstance().startStep(tlabel);
        JSONObject data = new JSONObject();
        try {
            Map<Cybertonica.Type, Future<Object>> futures = new HashMap<>();
            StepTimer.getInstance().startStep(tlabel + "_spawn");
            for (Map.Entry<Cybertonica.Type, DataCollector> collector : collectors.entrySet()) {
                // Each collector runs as its own TaskRunner task, so a slow one does not hold up
                // the others from starting.
                futures.put(collector.getKey(), TaskRunner.submit(() -> collectEntry(collector, type)));
            }
            StepTimer.getInstance().endStep(tlabel + "_spawn");
            for (Map.Entry<Cybertonica.Type, Future<Object>> typeFutureEntry : futures.entrySet()) {
                String stepLabel = typeFutureEntry.getKey().name().toLowerCase(Locale.ROOT);
                Object dataItem;
                try {
                    StepTimer.getInstance().startStep(tlabel + "_" + stepLabel);
                    // CYBERTONICA_INNER is waited on without a limit; every other type gets two
                    // seconds, and a timeout goes to the catch below and leaves that type out.
                    if (typeFutureEntry.getKey().equals(Cybertonica.Type.CYBERTONICA_INNER)) {
                        dataItem = typeFutureEntry.getValue().get();
                    } else {
                        dataItem = typeFutureEntry.getValue().get(2L, TimeUnit.SECONDS);
                    }
                    StepTimer.getInstance().endStep(tlabel + "_" + stepLabel);
                    // Null results, such as a collector with nothing for this collection type, are
                    // left out of the payload.
                    if (dataItem == null) continue;
                } catch (Exception e) {
                    // The step is closed on failure too so timings stay paired; one failing
                    // collector only loses its own key.
                    StepTimer.getInstance().endStep(tlabel + "_" + stepLabel);
                    Logger.logException("Cannot gather " + type + " data for " + typeFutureEntry.getKey(), e);
                    continue;
                }

                // Inner data is flattened into the top-level object, while every other type is
                // nested under its lowercase name, e.g. DISPLAY_INFO becomes display_info.
                if (stepLabel.equals(Cybertonica.Type.CYBERTONICA_INNER.name().toLowerCase(Locale.ROOT))) {
                    //attach inner data
                    JSONObject innerData = (JSONObject) dataItem;
                    Iterator<String> keysInner = innerData.keys();
                    while (keysInner.hasNext()) {
                        String keyInner = keysInner.next();
                        data.put(keyInner, innerData.get(keyInner));
                    }
                } else {
                    data.put(stepLabel, dataItem);
                }
            }
            SessionLabels labels = SessionLabels.getInstance();
            if (type == CollectionType.FINGERPRINT) {
                StepTimer.getInstance().startStep(tlabel + "_enrich");
                // Fingerprints pass the assembled payload to JsonSink before device labels are
                // added; tracking only gets the network label.
                JsonSink.consume(data);
                StepTimer.getInstance().endStep(tlabel + "_enrich");
                labels.addDeviceLabels(data);
            }
            if (type == CollectionType.TRACKING) {
                labels.addNetworkLabel(data);
            }
        } catch (Exception e) {
            // Any failure outside the per-collector catch is reported and counted by the circuit
            // breaker, and the partial data is still returned and sent.
            Logger.reportError("Error gather data for " + ((type == CollectionType.FINGERPRINT) ? "Fingerprint" : "Track"), e);
            CircuitBreaker.getInstance().recordFailure();
        }
        StepTimer.getInstance().endStep(tlabel);
        return data;
    }

    /**
     * The lambda calls this with the requested type; checked exceptions from collect surface later
     * through Future.get.
     */
    private static Object collectEntry(Map.Entry<Cybertonica.Type, DataCollector> entry, CollectionType type) throws Exception {
        return entry.getValue().collect(type);
    }

    public void onStart(@NonNull Activity activity) throws Exception {
        if (started && ready) {
            for (DataCollector item : collectors.values()) {
                item.onStart(activity);
            }
        }
    }

    public void onAppStateChanged(@NonNull CurrentActivityTracker.AppState state) {
        if (started && ready) {
            for (DataCollector item : collectors.values()) {
                item.onAppStateChanged(state);
            }
            // Returning to the visible foreground refreshes the fingerprint only if one was
            // already sent and more than FINGERPRINT_MIN_INTERVAL has passed since then.
            if (state == CurrentActivityTracker.AppState.FOREGROUND_VISIBLE) {
                long timeout = SdkUtils.secondsToMillis(SessionConfig.getConfigValue(ConfigurationKey.FINGERPRINT_MIN_INTERVAL));
                if (lastFingerprintTime != 0 && System.currentTimeMillis() - lastFingerprintTime > timeout) {
                    sendAsync(CollectionType.FINGERPRINT);
                }
            }
            // Each move to the background triggers a tracking send, with no interval check.
            if (state == CurrentActivityTracker.AppState.BACKGROUND) {
                sendAsync(CollectionType.TRACKING);
            }
        }
    }

    public void setListener(ValueCallback listener) {
        this.listener = listener;
    }

    public void post(Runnable runnable) {
        workerHandler.post(runnable);
    }

    public void postDelayed(Runnable runnable, int time) {
        workerHandler.postDelayed(runnable, time);
    }

    private CybertonicaManager() {
    }

    // Load preferences and configuration, set up collectors and schedule collection.
    private void initialize() {
        // The store is created and config loaded before collectors are built, so setupCollectors
        // reads the disabled types from the loaded config.
        StepTimer.getInstance().startStep("init_spref");
        store = new SessionStore(appContext);
        StepTimer.getInstance().endStep("init_spref");
        StepTimer.getInstance().startStep("init_cfg");
        SessionConfig.load(appContext);
        StepTimer.getInstance().endStep("init_cfg");
        StepTimer.getInstance().startStep("init_suppl");
        setupCollectors();
        StepTimer.getInstance().endStep("init_suppl");
        // ready is set before the first send, so lifecycle callbacks start forwarding from this
        // point on.
        ready = true;
        sendAsync(CollectionType.FINGERPRINT);
        String interval = SessionConfig.getConfigValue(ConfigurationKey.TRACKING_MAX_INTERVAL);
        // The first periodic tick is due one TRACKING_MAX_INTERVAL after initialization.
        postDelayed(periodicTrackRunnable, SdkUtils.secondsToMillis(interval));
    }

    // whether initialization has completed
    public boolean isReady() {
        return ready;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isStarted() {
        return started;
    }

    // Reschedules the periodic tracking task after {tracking max interval} and, unless the app
    // is in background, sends tracking data if at least {tracking min interval} has passed.
    public void onTrackTick() {
        // While paused it returns before rescheduling, so no periodic tick stays queued until
        // onTrackTick runs again, e.g. from a touch up event.
        if (paused) return;
        int interval = SdkUtils.secondsToMillis(SessionConfig.getConfigValue(ConfigurationKey.TRACKING_MIN_INTERVAL));
        // honor adaptive hint if present
        Integer hint = FingerprintClient.getLastTrackLatency();
        if (hint != null) {
            // A non-null latency hint can only lengthen the gap; it never brings it below
            // TRACKING_MIN_INTERVAL.
            interval = Math.max(interval, hint * 60);
        }
        int maxInterval = SdkUtils.secondsToMillis(SessionConfig.getConfigValue(ConfigurationKey.TRACKING_MAX_INTERVAL));
        // Removing before posting keeps a single pending tick, since touch up events also call
        // this method.
        workerHandler.removeCallbacks(periodicTrackRunnable);
        postDelayed(periodicTrackRunnable, maxInterval);
        boolean isNotInBackground = CurrentActivityTracker.getCurrent() != CurrentActivityTracker.AppState.BACKGROUND;
        // Sends only outside the background and only once the interval has passed; e.g. with
        // interval 30000 and the last send 20000 ms ago, only the reschedule happens.
        if (isNotInBackground && System.currentTimeMillis() - lastTrackingTime >= interval) {
            // Set here before queueing so a second tick that arrives before the worker reaches
            // collectAndSend does not queue a duplicate send.
            lastTrackingTime = System.currentTimeMillis();
            sendAsync(CollectionType.TRACKING);
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
