/*
 * Collects motion data: a description of every sensor the device reports, for the fingerprint, and
 * accelerometer and gyroscope readings, for tracking. Listeners are registered on attach and
 * whenever the app leaves the background, and unregistered when it goes to the background. The
 * sensorsRegistered flag makes repeated calls harmless. Each event passes through
 * handleSensorEvent, which skips readings too close in time or value to the last kept reading of
 * the same type and buffers the rest as JSON. collectTrackingData then takes everything buffered
 * from both queues.
 */
package ru.cydatia.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MotionSensorProvider
        extends DataCollector {
    /**
     * Prevents registering the listener twice and unregistering when nothing is registered.
     */
    private boolean sensorsRegistered = false;
    /**
     * The last kept sample per type is the reference for the similarity check. A skipped sample
     * does not replace it, so each new reading is compared with the last buffered one.
     */
    private SensorSample lastAccelSample = null;
    private SensorSample lastGyroSample = null;
    private final BoundedQueue<JSONObject> accelBuffer = new BoundedQueue<>();
    private final BoundedQueue<JSONObject> gyroBuffer = new BoundedQueue<>();
    /**
     * Null when the system returns no sensor service. Registration then returns early and the
     * fingerprint list is empty.
     */
    @Nullable
    private final SensorManager sensorManager;
    private final SensorEventListener sensorListener;

    @Override
    public void onAppStateChanged(CurrentActivityTracker.AppState appState) {
        // Every state other than BACKGROUND registers, including null.
        if (appState == CurrentActivityTracker.AppState.BACKGROUND) {
            unregisterListeners();
        } else {
            registerListeners();
        }
    }

    @Override
    public void attach() {
        registerListeners();
    }

    @Override
    public JSONArray collectFingerprintData() {
        JSONArray result = new JSONArray();
        if (Objects.nonNull(sensorManager)) {
            // TYPE_ALL lists every sensor, not only the motion ones. A JSONException on one sensor
            // skips only that sensor.
            List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
            for (Sensor sensor : sensorList) {
                try {
                    JSONObject sensorInfo = new JSONObject();
                    sensorInfo.put("name", sensor.getName());
                    sensorInfo.put("vendor", sensor.getVendor());
                    sensorInfo.put("version", sensor.getVersion());
                    sensorInfo.put("type", sensor.getType());
                    sensorInfo.put("power", sensor.getPower());
                    sensorInfo.put("minDelay", sensor.getMinDelay());
                    sensorInfo.put("maxRange", SdkUtils.round(sensor.getMaximumRange()));
                    sensorInfo.put("resolution", sensor.getResolution());
                    sensorInfo.put("maxRangeHash", DeviceIdentifiers.getSensorMaxRangeHash(sensor));
                    sensorInfo.put("powerHash", DeviceIdentifiers.getSensorPowerHash(sensor));
                    sensorInfo.put("resolutionHash", DeviceIdentifiers.getSensorResolutionHash(sensor));
                    result.put(sensorInfo);
                } catch (JSONException ex) {
                    Logger.logException("Cannot gather sensor info for sensor " + sensor.getName(), ex);
                }
            }
        }
        return result;
    }

    private void handleSensorEvent(@androidx.annotation.NonNull SensorEvent event) throws JSONException {
        // Only three-axis readings are used, since SensorSample reads exactly values[0..2].
        if (event.values.length != 3) {
            return;
        }
        SensorSample sample = new SensorSample(event);
        int sensorType = event.sensor.getType();
        // Types other than the accelerometer and the gyroscope are dropped.
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            if (lastAccelSample != null && lastAccelSample.isSimilarTo(sample)) {
                return;
            }
            lastAccelSample = sample;
            accelBuffer.add(sample.toJson());
        }
        // The two sensor types are exclusive, so at most one of these branches runs per event.
        if (sensorType == Sensor.TYPE_GYROSCOPE) {
            if (lastGyroSample != null && lastGyroSample.isSimilarTo(sample)) {
                return;
            }
            lastGyroSample = sample;
            gyroBuffer.add(sample.toJson());
        }
    }

    public MotionSensorProvider(Context context) {
        super(Cybertonica.Type.MOTION, context);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorListener = new SensorEventListener() {
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}

            public void onSensorChanged(SensorEvent event) {
                // Exceptions are caught here so none escapes back into the sensor framework's
                // callback.
                try {
                    handleSensorEvent(event);
                } catch (Exception ex) {
                    Logger.logException("Cannot process sensor event", ex);
                }
            }
        };
    }

    private void registerListeners() {
        if (sensorsRegistered || Objects.isNull(sensorManager)) {
            return;
        }
        // Configured interval is in seconds; the sampling period is in microseconds.
        int interval = Integer.parseInt(SessionConfig.getConfigValue(ConfigurationKey.SENSORS_INTERVAL)) * 1000000;
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(sensorListener, accelerometer, interval);
        Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        sensorManager.registerListener(sensorListener, gyroscope, interval);
        sensorsRegistered = true;
    }

    private void unregisterListeners() {
        if (!sensorsRegistered || Objects.isNull(sensorManager)) {
            return;
        }
        // Removes this listener from every sensor at once.
        sensorManager.unregisterListener(sensorListener);
        sensorsRegistered = false;
    }

    @Override
    @Nullable
    public JSONObject collectTrackingData() throws JSONException {
        // Both arrays are always present and are empty when nothing was buffered since the
        // previous call.
        ArrayList<JSONObject> accelData = accelBuffer.drainAll();
        ArrayList<JSONObject> gyroData = gyroBuffer.drainAll();
        JSONObject result = new JSONObject();
        result.put("accelerometer", new JSONArray(accelData));
        result.put("gyroscope", new JSONArray(gyroData));
        return result;
    }
}
