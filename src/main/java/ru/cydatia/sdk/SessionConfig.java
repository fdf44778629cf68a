/*
 * Keeps library-wide settings and session state in static fields. A static block registers a
 * default and a validator for every ConfigurationKey, so each key finds an entry in getConfigValue
 * and setConfigValue; values then change through setConfigValue or a server reply via
 * applyServerConfig. setup sets the team and a fresh session id, load records the package name and
 * debuggable flag from a Context, and the rest are plain getters and setters shared across
 * threads.
 */
package ru.cydatia.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import ru.cydatia.sdk.exc.InvalidConfigurationException;

/**
 * Process-wide settings and session state: one validated entry per key, the team, the session,
 * user and event ids, the disabled data types and the application id.
 */
class SessionConfig {
    /**
     * EnumMap keeps one entry per key in enum order; it is filled only by the static block.
     */
    private static final Map<ConfigurationKey, ConfigurationEntry> entries = new EnumMap<>(ConfigurationKey.class);
    /**
     * Returned as is by getDisabledTypes, so callers see later disableType additions; nothing here
     * removes a type.
     */
    private static final Set<Cybertonica.Type> disabledTypes = EnumSet.noneOf(Cybertonica.Type.class);
    /**
     * volatile so a value set on one thread is seen by reads on others.
     */
    private static volatile String team;
    private static volatile String sessionId;
    private static volatile String userId;
    private static volatile EventChannel eventId;
    private static volatile String applicationId;
    /**
     * Stays false until load runs.
     */
    private static volatile boolean debugEnabled = false;

    static {
        // Defaults are strings even for numeric keys; a numeric key's validator is the one its
        // later values must pass.
        add(ConfigurationKey.SERVER_BASE_URL, "http://localhost", ConfigValidators.createAnyValueValidator());
        add(ConfigurationKey.SERVER_FINGERPRINT_SUFFIX, "/api/v1/fingerprint", ConfigValidators.createAnyValueValidator());
        add(ConfigurationKey.SERVER_TRACKING_SUFFIX, "/api/v1/tracking", ConfigValidators.createAnyValueValidator());
        add(ConfigurationKey.SERVER_LOGEVENT_SUFFIX, "/api/v1/logevent", ConfigValidators.createAnyValueValidator());
        add(ConfigurationKey.FINGERPRINT_MIN_INTERVAL, "600", ConfigValidators.createLongValidator());
        add(ConfigurationKey.TRACKING_MIN_INTERVAL, "10", ConfigValidators.createLongValidator());
        add(ConfigurationKey.TRACKING_MAX_INTERVAL, "60", ConfigValidators.createLongValidator());
        add(ConfigurationKey.MAX_REQUEST_DELAY, "10", ConfigValidators.createLongValidator());
        add(ConfigurationKey.MAX_RETRIES_COUNT, "3", ConfigValidators.createLongValidator());
        add(ConfigurationKey.SENSORS_INTERVAL, "2", ConfigValidators.createLongValidator());
        add(ConfigurationKey.SENSORS_ACCURACY_THRESHOLD, "0.1", ConfigValidators.createDoubleValidator());
    }

    private static void add(ConfigurationKey key, String value, ConfigValidator validator) {
        entries.put(key, new ConfigurationEntry(key, value, validator));
    }

    public static String getConfigValue(ConfigurationKey key) {
        // A null key would make entries.get return null and throw here.
        return entries.get(key).getValue();
    }

    /**
     * A value its validator refuses throws and leaves the old value in place.
     */
    public static void setConfigValue(ConfigurationKey key, String value) throws InvalidConfigurationException {
        entries.get(key).setValue(value);
    }

    /**
     * Applies the settings a server reply carries under the keys' names. A refused value is
     * logged and skipped.
     */
    public static void applyServerConfig(JSONObject json) {
        for (ConfigurationKey key : ConfigurationKey.values()) {
            // Keys missing from the reply keep their current value, and names in the reply that
            // match no key are ignored.
            if (!json.has(key.name())) continue;
            try {
                // optString gives the text form, so a number 5 under MAX_RETRIES_COUNT arrives as
                // "5".
                setConfigValue(key, json.optString(key.name()));
            } catch (InvalidConfigurationException e) {
                Logger.logDebug("Server config skipped: " + e.getMessage());
            }
        }
    }

    /**
     * Keeps the team and starts a new session.
     */
    public static void setup(String team) {
        SessionConfig.team = team;
        // Each call replaces the session id, so a second call gives a new id and drops the old
        // one.
        SessionConfig.sessionId = IdGenerator.generateSessionId();
    }

    public static void load(Context context) {
        applicationId = context.getPackageName();
        // Tests only the FLAG_DEBUGGABLE bit of the application flags.
        debugEnabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static String getApiUser() {
        return team;
    }

    public static String getUserId() {
        return userId;
    }

    public static void setUserId(String userId) {
        SessionConfig.userId = userId;
    }

    public static EventChannel getEventId() {
        return eventId;
    }

    public static void setEventId(EventChannel eventId) {
        SessionConfig.eventId = eventId;
    }

    public static Set<Cybertonica.Type> getDisabledTypes() {
        return disabledTypes;
    }

    public static void disableType(Cybertonica.Type type) {
        disabledTypes.add(type);
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }
}
