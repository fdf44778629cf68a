package ru.cydatia.sdk;

/**
 * Settings that setProperty accepts and a server reply may carry.
 */
public enum ConfigurationKey {
    SERVER_BASE_URL,
    SERVER_FINGERPRINT_SUFFIX,
    SERVER_TRACKING_SUFFIX,
    SERVER_LOGEVENT_SUFFIX,
    FINGERPRINT_MIN_INTERVAL,
    TRACKING_MIN_INTERVAL,
    TRACKING_MAX_INTERVAL,
    MAX_REQUEST_DELAY,
    MAX_RETRIES_COUNT,
    SENSORS_INTERVAL,
    SENSORS_ACCURACY_THRESHOLD,
}
