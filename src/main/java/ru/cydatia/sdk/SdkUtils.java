package ru.cydatia.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.json.JSONArray;
import org.json.JSONException;

final class SdkUtils {
    /**
     * Check if permission is granted
     */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return random x such that a <= x < b
     */
    public static float randomFloat(float a, float b) {
        // If b is less than a, the result falls in (b, a] instead.
        return (float)(Math.random()*(b - a) + a);
    }


    /**
     * Expand JSON array to java.util.Set
     *
     * @param ja JSONArray
     * @throws JSONException in case of exception on ja.getString
     *
     * @return a string java.util.Set
     */
    @NonNull
    public static Set<String> toStringSet(@NonNull JSONArray ja) throws JSONException {
        Set<String> set = new HashSet<>();
        for (int i = 0; i < ja.length(); ++i) {
            set.add(ja.getString(i));
        }
        return set;
    }


    /**
     * round to 4 decimal places
     * @return rounded value
     */
    public static double round(float value) {
        return round(value, 4);
    }

    /**
     * For example, 1.23456f becomes 12345.6, then rounds to 12346, giving 1.2346. Float input may
     * show tiny binary error.
     */
    public static double round(float value, int precision) {
        double mul = Math.pow(10, precision);
        return Math.round(value * mul) / mul;
    }

    /**
     * @return {@link ValueCallback} callback that does nothing
     */
    @NonNull
    @Contract(pure = true)
    public static ValueCallback createDefault() {
        return value -> {
            // Do nothing on callback
        };
    }

    /**
     * For example, "5" gives 5000. Non-numeric text throws NumberFormatException. Int math wraps
     * above 2147483 seconds.
     */
    public static int secondsToMillis(String value) {
        return Integer.parseInt(value)*1000;
    }

    public static void logInfo(String format) {
        logDebug(format);
    }

    /**
     * Produces no output, so logInfo messages go nowhere.
     */
    private static void logDebug(String format) {
    }
}
