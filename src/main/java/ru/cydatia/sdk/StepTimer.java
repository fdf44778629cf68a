/*
 * Times named steps in milliseconds. startStep records a wall-clock start, endStep removes it and
 * stores the elapsed time, and toJson exports every finished duration. Concurrent maps hold this
 * state on one shared instance.
 */
package ru.cydatia.sdk;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

class StepTimer {

    private static final StepTimer instance = new StepTimer();
    public final ConcurrentHashMap<String, Long> startTimes = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Long> durations = new ConcurrentHashMap<>();

    private StepTimer() {
    }

    @NonNull
    public static StepTimer getInstance() {
        return instance;
    }

    public void startStep(String label) {
        // Starting a step that is already running logs a warning and overwrites its start time.
        if (startTimes.containsKey(label)) {
            Log.w("Cybertonica", "step " + label + " started again");
        }
        startTimes.put(label, System.currentTimeMillis());
    }

    public void endStep(String label) {
        if (!startTimes.containsKey(label)) {
            Log.w("Cybertonica", "step " + label + " has not been started");
            return;
        }
        // remove both reads and clears the start, so a second endStep for the same label only
        // warns.
        Long startTime = startTimes.remove(label);
        if (startTime == null) {
            Log.w("Cybertonica", "step " + label + " start time is null");
            return;
        }
        // Timing the same label again replaces its earlier duration.
        durations.put(label, System.currentTimeMillis() - startTime);
    }

    public JSONObject toJson() {
        return new JSONObject(durations);
    }

}
