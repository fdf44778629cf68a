package ru.cydatia.sdk;

import org.json.JSONObject;

/**
 * Puts a supplied value under a key. A supplier that throws leaves the key out.
 */
final class JsonFieldUtils {
    public interface ValueSupplier {
        Object getValue() throws Exception;
    }

    public static void putSafely(String key, JSONObject data, ValueSupplier supplier) {
        put(key, data, supplier);
    }

    public static void put(String key, JSONObject data, ValueSupplier supplier) {
        try {
            data.put(key, supplier.getValue());
        } catch (Exception e) {
            Logger.logDebug("Cannot get " + key + ": " + e);
        }
    }
}
