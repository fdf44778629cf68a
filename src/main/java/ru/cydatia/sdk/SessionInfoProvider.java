/*
 * Supplies the session-level fields shared by fingerprint and tracking payloads: ids, device
 * identifiers, screen size, current activity, latencies, custom parameters and the error count,
 * all built by buildBaseJson. Fingerprints add a system block with the fail count and the stored
 * fingerprint history, which is read on TaskRunner under a time budget. Tracking payloads add the
 * time window since the previous track, the app state, a running track number and the keyboard
 * heights reported between calls. Those heights come from KeyboardHeightDetector instances that
 * the activity lifecycle callbacks create and stop.
 */
package ru.cydatia.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SessionInfoProvider extends DataCollector implements KeyboardHeightDetector.KeyboardHeightCallback {

    /**
     * Starts at construction time, so the first track's t1 is when this provider was created.
     * After that, each t1 equals the previous track's t2.
     */
    private Long lastTrackTime = System.currentTimeMillis();
    private final DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Keyed by activity.toString(), so start, resume and pause of the same activity instance find
     * the same entry.
     */
    private final HashMap<String, KeyboardHeightDetector> watchers = new HashMap<>();
    private final List<JSONObject> pendingHeights = new ArrayList<>();
    /**
     * Pre-incremented when used, so the first tracking payload carries 1.
     */
    private int trackNumber = 0;

    public SessionInfoProvider(Context context) {
        super(Cybertonica.Type.CYBERTONICA_INNER, context);
    }

    @Override
    public void onStart(@NonNull Activity activity) {
        // Stops a detector still held for this activity but leaves it in the map; the next resume
        // replaces it.
        KeyboardHeightDetector detector = watchers.get(activity.toString());
        if(detector != null) detector.stopListening();
    }

    @Override
    public void onResume(@NonNull Activity activity) {
        // Each resume stores a new detector for this activity; pause stops and removes it.
        KeyboardHeightDetector detector = new KeyboardHeightDetector(activity,this);
        watchers.put(activity.toString(), detector);
        detector.startListening();
    }

    @Override
    public void onPause(@NonNull Activity activity) {
        // remove returns null when no detector was stored for this activity, and nothing is
        // stopped.
        KeyboardHeightDetector detector = watchers.remove(activity.toString());
        if(detector != null) detector.stopListening();
    }

    @NonNull
    private JSONObject buildBaseJson() throws JSONException {
        JSONObject result = new JSONObject()
                .put("platform", "android")
                .put("is_mobile", true)
                .put("tid", SessionConfig.getSessionId())
                .put("sessionId", SessionConfig.getSessionId())
                .put("applicationId", SessionConfig.getApplicationId())
                .put("deviceId", DeviceIdentifiers.getDeviceId(getContext()))
                .put("androidId", DeviceIdentifiers.getAndroidId(getContext()))
                .put("gsfId", DeviceIdentifiers.getGsfId(getContext()))
                .put("deviceHash", DeviceIdentifiers.getDeviceHash(getContext()))
                .put("referrer", ActivityTracker.getInstance().getCurrentActivityName())
                .put("apiuser", SessionConfig.getApiUser())
                .put("version", "4.11.5-ts")
                .put("width", displayMetrics.widthPixels)
                .put("height", displayMetrics.heightPixels);
        // userId and eventId are added only when set; the latencies below are added only after the
        // first successful send of that kind.
        if(SessionConfig.getUserId() != null) {
            result.put("userId", SessionConfig.getUserId());
        }
        if(SessionConfig.getEventId() != null) {
            EventChannel channel = SessionConfig.getEventId();
            result.put("eventId",
                    new JSONObject()
                            .put("channel", channel.channel)
                            .put("extid", channel.extId));
        }
        if(FingerprintClient.getLastTrackLatency() != null) {
            result.put("trackingLatency", FingerprintClient.getLastTrackLatency());
        }
        if(FingerprintClient.getLastFingerprintLatency() != null) {
            result.put("fpLatency", FingerprintClient.getLastFingerprintLatency());
        }
        JSONObject customParams = CustomParams.getInstance().toJson();
        // Tracing data is nested inside the custom-parameters object, which then goes under
        // "extra".
        customParams.put("tracing", StepTimer.getInstance().toJson());
        result.put("extra", customParams);
        result.put("_errorCounter", ErrorCounter.getInstance().getErrorCount());

        return result;
    }

    @Nullable
    @Override
    public Object collectFingerprintData() throws JSONException {
        long millis = System.currentTimeMillis();
        JSONObject result = buildBaseJson();
        result.put("t", millis);
        JSONObject system = new JSONObject();
        system.put("fp_count_fail", ErrorCounter.getInstance().getFingerprintFailCount());
        Future future = TaskRunner.submit(new KeyCallable());
        try {
            // The wait gets what remains of an 1800 ms budget counted from the start of this
            // method. Example: after 300 ms the history read may take at most 1500 ms. On timeout
            // or any failure, an empty history and 0 are sent instead.
            JSONObject history = (JSONObject) future.get(1800L - (System.currentTimeMillis() - millis), TimeUnit.MILLISECONDS);
            system.put("fp_history", history.get("fp_history"));
            system.put("last_fp_t", history.get("last_fp_t"));
        } catch (Exception e) {
            system.put("fp_history", new JSONArray());
            system.put("last_fp_t", 0);
        }
        system.put("deviceHash", DeviceIdentifiers.getDeviceHash(getContext()));
        system.put("androidId", DeviceIdentifiers.getAndroidId(getContext()));
        result.put("system", system);
        return result;
    }

    public static JSONObject getFingerprintHistory() {
        try {
            return buildFingerprintHistory();
        } catch (Throwable e) {
            // Checked exceptions from the store leave this method unchanged but undeclared, so
            // callers need no throws clause.
            throw sneakyThrow(e);
        }
    }

    private static JSONObject buildFingerprintHistory() throws Exception {
        SessionStore store = CybertonicaManager.getStore();
        JSONObject data = new JSONObject();
        data.put("fp_history", store.getHistoryArray());
        data.put("last_fp_t", store.getLastFingerprintTime());
        return data;
    }

    @Override
    @Nullable
    public synchronized JSONObject collectTrackingData() throws JSONException {
        JSONObject in = buildBaseJson();
        in.put("t1", this.lastTrackTime);
        lastTrackTime = System.currentTimeMillis();
        in.put("t2", lastTrackTime);
        if(CurrentActivityTracker.getCurrent() != null)
            in.put("appState", CurrentActivityTracker.getCurrent().name().toLowerCase(Locale.ROOT));
        in.put("track_number", ++trackNumber);
        // The JSONArray copies the list, so clearing pendingHeights afterwards leaves the payload
        // intact and starts a fresh batch.
        in.put("keyboard", new JSONArray(pendingHeights));
        pendingHeights.clear();
        in.put("mediaDrmId", DeviceIdentifiers.getDrmId());
        return in;
    }

    @Override
    public void onHeightChanged(int height) throws JSONException {
        JSONObject data = new JSONObject()
                .put("t", System.currentTimeMillis())
                .put("height", height);
        pendingHeights.add(data);
    }

    @Override
    public void attach() {
        WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Display metrics are read only here. Later size changes are not picked up until attach
        // runs again.
        if (manager.getDefaultDisplay() != null) {
            manager.getDefaultDisplay().getMetrics(displayMetrics);
        }
    }

    // Rethrows any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
