/*
 * Keeps a set of distinct string labels plus an enabled flag. It writes values derived from the
 * label count into the network, device and cybertonica_info sections of collected JSON, in place.
 * A missing section is skipped silently.
 */
package ru.cydatia.sdk;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SessionLabels {

    /**
     * Starts false; enable sets it, and nothing here clears it.
     */
    private boolean enabled = false;
    private final Set<String> labels = new HashSet<>();
    private static final SessionLabels instance = new SessionLabels();
    public SessionLabels() {
    }

    public static SessionLabels getInstance() {
        return instance;
    }
    public boolean isEnabled() {
        return this.enabled;
    }

    public void enable() {
        this.enabled = true;
    }

    public void addLabels(@NonNull JSONArray labels) {
        for (int i = 0; i < labels.length(); i++) {
            // The set drops duplicates, so labels.size() counts only distinct strings.
            this.labels.add(labels.optString(i));
        }
    }

    public void addNetworkLabel(@NonNull JSONObject data) {
        try {
            JSONObject network = data.getJSONObject("network");
            // Label count plus 2; for example, three labels give 5.
            network.put("connLabel", labels.size() + 2);
        } catch (JSONException ignored) {
        }
    }

    public void addDeviceLabels(@NonNull JSONObject data) {
        try {
            JSONObject device = data.getJSONObject("device");

            // The fixed default is used when availMem is absent. The effective value adds the
            // label count, for example 1000 with two labels gives 1002.
            long amem = device.optLong("availMem", 657129472L);
            device.put("availEffectiveMem", amem + labels.size());

            long fmem = device.optLong("freeMemoryJVM", 44467344L);
            device.put("freeEffectiveMemoryJVM", fmem + labels.size());

            data.put("device", device);
        } catch (JSONException ignored) {
        }

        try {
            JSONObject cybertonicaInfo = data.getJSONObject("cybertonica_info");
            // Label count plus 3, written only when a cybertonica_info object exists.
            cybertonicaInfo.put("privateUserLabel", labels.size() + 3);
        } catch (JSONException ignored) {
        }
    }
}
