/*
 * Shared map of string pairs that is exported as a JSONObject on request.
 */
package ru.cydatia.sdk;

import java.util.HashMap;

import org.json.JSONObject;

class CustomParams {

    private static final CustomParams instance = new CustomParams();
    private final HashMap<String, String> values = new HashMap<>();

    private CustomParams() {
    }

    public static CustomParams getInstance() {
        return instance;
    }

    public void put(String key, String value) {
        // A second put for the same key replaces the earlier value.
        values.put(key, value);
    }

    public JSONObject toJson() {
        return new JSONObject(values);
    }

}
