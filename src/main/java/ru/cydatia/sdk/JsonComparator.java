/*
 * Orders JSONObject elements through SessionStore.compareTimestamps; every element must be a
 * JSONObject, or compare throws ClassCastException.
 */
package ru.cydatia.sdk;

import java.util.Comparator;

import org.json.JSONObject;

public final class JsonComparator implements Comparator {
    public JsonComparator() {
    }

    @Override
    public int compare(Object obj0, Object obj1) {
        return SessionStore.compareTimestamps((JSONObject) obj0, (JSONObject) obj1);
    }
}
