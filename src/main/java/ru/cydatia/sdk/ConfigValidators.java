/*
 * Supplies string validators for configuration values as method references, each one answering
 * whether a raw string is acceptable.
 */
package ru.cydatia.sdk;

import androidx.annotation.NonNull;

import org.jetbrains.annotations.Contract;

class ConfigValidators {
    @NonNull
    @Contract(pure = true)
    public static ConfigValidator createEnabledStateValidator() {
        return ConfigValidators::validateEnabledState;
    }

    @NonNull
    @Contract(pure = true)
    public static ConfigValidator createAnyValueValidator() {
        return ConfigValidators::validateAny;
    }

    @NonNull
    @Contract(pure = true)
    public static ConfigValidator createDoubleValidator() {
        return ConfigValidators::validateDouble;
    }

    @NonNull
    @Contract(pure = true)
    public static ConfigValidator createLongValidator() {
        return ConfigValidators::validateLong;
    }

    static boolean validateAny(String value) {
        return true;
    }

    /**
     * Any parse failure, null included, counts as invalid; negative values are rejected and zero
     * passes.
     */
    static boolean validateDouble(String value) {
        try {
            return Double.parseDouble(value) >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    static boolean validateLong(String value) {
        // The value must first parse as a non-negative int and then be above zero, so "0" fails,
        // and so does anything beyond int range, such as "3000000000".
        return validateInt(value) && Long.parseLong(value) > 0;
    }

    private static boolean validateInt(String value) {
        try {
            return Integer.parseInt(value) >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    static boolean validateEnabledState(String value) {
        // Matching is exact and case-sensitive, and a null value throws NullPointerException here
        // instead of returning false.
        return value.equals("enabled") || value.equals("disabled");
    }
}
