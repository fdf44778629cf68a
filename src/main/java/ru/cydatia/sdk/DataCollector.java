/*
 * Base class for per-type collectors: collect routes a FINGERPRINT or TRACKING request to the
 * matching hook, and every hook and lifecycle callback does nothing by default, so subclasses
 * override only what they need.
 */
package ru.cydatia.sdk;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for data collectors implemented by each module.
 */
class DataCollector {
    private final Context context;
    private final Cybertonica.Type type;

    @Nullable
    public Object collect(@NonNull CollectionType ct) throws JSONException {
        if (ct == CollectionType.FINGERPRINT) {
            return collectFingerprintData();
        }
        if (ct == CollectionType.TRACKING) {
            return collectTrackingData();
        }
        // Any other collection type yields null, which buildPayload leaves out of the payload.
        return null;
    }

    @Nullable
    public Object collectFingerprintData() throws JSONException {
        return null;
    }

    @Nullable
    public JSONObject collectTrackingData() throws JSONException {
        return null;
    }

    public void onResume(Activity activity) throws Exception {
    }

    public void onStart(Activity activity) throws Exception {
    }

    public final Context getContext() {
        return context;
    }

    public void onAppStateChanged(CurrentActivityTracker.AppState state) {
    }

    public void onPause(Activity activity) throws Exception {
    }

    /**
     * Type and context are fixed at construction; getContext is final, so no subclass can replace
     * this context.
     */
    public DataCollector(Cybertonica.Type type, Context context) {
        this.context = context;
        this.type = type;
    }

    /**
     * In the manager, attach runs for each enabled collector after setup, and detach only for
     * collectors removed as disabled.
     */
    public void attach() {
        // Default: no-op
    }

    public void detach() {
        // Default: no-op
    }
}
