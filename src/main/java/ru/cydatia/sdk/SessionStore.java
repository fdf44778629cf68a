/*
 * Persists session data in a private SharedPreferences file: the time of the last fingerprint and
 * a small fingerprint history stored as a string set of JSON objects. appendFingerprint reads the
 * stored set, adds one entry and writes back at most the four newest by their t field.
 * getHistoryArray returns the stored history parsed back into a JSONArray.
 */
package ru.cydatia.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SharedPreferences-backed persistence for SDK session data.
 */
class SessionStore {

    private final SharedPreferences prefs;

    public SessionStore(@NonNull Context context) {
        this.prefs = context.getSharedPreferences("CybertonicaSPref", Context.MODE_PRIVATE);
    }

    public void saveLastFingerprintTime() {
        prefs.edit().putLong("last_fp_t", System.currentTimeMillis()).apply();
    }

    public long getLastFingerprintTime() {
        // -1 means no fingerprint time has been saved yet.
        return prefs.getLong("last_fp_t", -1L);
    }

    public ArrayList<String> getHistory(String key) {
        // The returned list copies the stored set, so its order is undefined and changing it does
        // not touch preferences.
        Set<String> array = prefs.getStringSet(key, new HashSet<>());
        return new ArrayList<>(array);
    }

    public void putHistory(String key, @NonNull List<JSONObject> array) {
        // Stored as a set of JSON strings, so entries with identical text collapse into one.
        Set<String> set = new HashSet<>();
        for (JSONObject item : array) {
            set.add(item.toString());
        }
        prefs.edit().putStringSet(key, set).apply();
    }

    public void appendFingerprint(JSONObject js) {
        ArrayList<JSONObject> items = new ArrayList<>();
        for (String item : getHistory("fp_history")) {
            // Strings that no longer parse are dropped and so disappear at the next write.
            try {
                items.add(new JSONObject(item));
            } catch (JSONException ignored) {
            }
        }
        List<JSONObject> newList = items;
        newList.add(js);
        if (newList.size() > 4) {
            // keep only the four newest entries
            Collections.sort(newList, SessionStore::compareTimestamps);
            newList = newList.subList(newList.size() - 4, newList.size());
        }
        putHistory("fp_history", newList);
    }

    // compare two objects by timestamp (oldest to newest)
    static int compareTimestamps(JSONObject a, JSONObject b) {
        return Long.compare(a.optLong("t"), b.optLong("t"));
    }

    @NonNull
    public JSONArray getHistoryArray() {
        // Reads through the manager's store rather than this instance's prefs, so it needs
        // initialize to have created that store.
        ArrayList<String> data = CybertonicaManager.getStore().getHistory("fp_history");
        JSONArray result = new JSONArray();
        for (String item : data) {
            try {
                result.put(new JSONObject(item));
            } catch (JSONException ignored) {
            }
        }
        return result;
    }
}
