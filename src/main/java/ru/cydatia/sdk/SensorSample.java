/*
 * Holds one three-axis sensor reading with the wall-clock time it was created. It converts the
 * reading to JSON with rounded values and decides whether a newer reading is close enough to this
 * one to be skipped.
 */
package ru.cydatia.sdk;

import android.hardware.SensorEvent;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

class SensorSample {
    public SensorSample(@NonNull SensorEvent event) {
        this.x = event.values[0];
        this.y = event.values[1];
        this.z = event.values[2];
    }

    /**
     * Wall-clock creation time in milliseconds, not event.timestamp, which counts nanoseconds
     * since boot.
     */
    private final long timestamp = System.currentTimeMillis();
    private final float x;
    private final float y;
    private final float z;

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("t", this.timestamp).put("x", SdkUtils.round(this.x)).put("y", SdkUtils.round(this.y)).put("z", SdkUtils.round(this.z));
    }

    public boolean isSimilarTo(@NonNull SensorSample sample) {
        // Example: SENSORS_INTERVAL "1" gives 1000 ms, so two samples 400 ms apart count as
        // similar whatever their values.
        long interval = Long.parseLong(SessionConfig.getConfigValue(ConfigurationKey.SENSORS_INTERVAL)) * 1000;
        if (Math.abs(this.timestamp - sample.timestamp) < interval) {
            return true;
        }
        float threshold = Float.parseFloat(SessionConfig.getConfigValue(ConfigurationKey.SENSORS_ACCURACY_THRESHOLD));
        // Similar if any single axis moved less than the threshold. With a threshold of 0.5,
        // changes of (3.0, 0.1, 2.0) count as similar because y moved only 0.1.
        return Math.abs(this.x - sample.x) < threshold || Math.abs(this.y - sample.y) < threshold || Math.abs(this.z - sample.z) < threshold;
    }
}
