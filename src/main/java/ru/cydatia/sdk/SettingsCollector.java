/*
 * Reads five system settings, three from the secure table and two from the global table, into a
 * JSON object keyed by the setting names. Each lookup goes through a typed helper that converts
 * the stored value and turns a missing setting into null; JSONObject.put treats null as removing
 * the key, so absent settings do not appear in the result.
 */
package ru.cydatia.sdk;

import android.content.Context;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

class SettingsCollector extends DataCollector {

    public SettingsCollector(Context context) {
        super(Cybertonica.Type.DEVICE_SETTINGS, context);
    }

    @Nullable
    @Override
    public JSONObject collectFingerprintData() throws JSONException {
        JSONObject result = new JSONObject();
        result.put(
                "accessibility_enabled",
                getSecureSetting("accessibility_enabled", SettingType.BOOLEAN)
        );

        result.put(
                "enabled_accessibility_services",
                getSecureSetting("enabled_accessibility_services", SettingType.STRING)
        );

        result.put(
                "install_non_market_apps",
                getSecureSetting("install_non_market_apps", SettingType.BOOLEAN)
        );

        result.put(
                "development_settings_enabled",
                getGlobalSetting("development_settings_enabled", SettingType.BOOLEAN)
        );

        result.put(
                "http_proxy",
                getGlobalSetting("http_proxy", SettingType.STRING)
        );

        return result;
    }

    /**
     * Chooses both the Settings getter and the conversion applied to the stored value.
     */
    public enum SettingType {
        INT, STRING, FLOAT, BOOLEAN
    }

    @Nullable
    private Object getGlobalSetting(String name, SettingType type) {
        String settingString;
        try {
            switch (type) {
                // getInt and getFloat throw SettingNotFoundException when the name is absent or
                // its value does not parse, and the catch below turns that into null.
                case INT:
                    // noinspection UnnecessaryBoxing
                    return Integer.valueOf(Settings.Global.getInt(getContext().getContentResolver(),
                            name));
                case FLOAT:
                    // noinspection UnnecessaryBoxing
                    return Float.valueOf(Settings.Global.getFloat(getContext().getContentResolver(),
                            name));
                case STRING:
                    // The string getter returns null for an absent name instead of throwing.
                    return Settings.Global.getString(getContext().getContentResolver(), name);
                case BOOLEAN:
                    settingString = Settings.Global.getString(getContext().getContentResolver(),
                            name);

                    // Only "1" counts as true; "0", "true" or any other text gives false, and an
                    // absent setting gives null.
                    return settingString == null ? null : settingString.equals("1");
                default:
                    return null;
            }
        } catch (Settings.SettingNotFoundException e) {
            return null;
        }
    }

    @Nullable
    private Object getSecureSetting(String name, @NonNull SettingType type) {
        String settingString;
        try {
            switch (type) {
                case INT:
                    // noinspection UnnecessaryBoxing
                    return Integer.valueOf(Settings.Secure.getInt(getContext().getContentResolver(),
                            name));
                case FLOAT:
                    // noinspection UnnecessaryBoxing
                    return Float.valueOf(Settings.Secure.getFloat(getContext().getContentResolver(),
                            name));
                case STRING:
                    return Settings.Secure.getString(getContext().getContentResolver(), name);
                case BOOLEAN:
                    settingString = Settings.Secure.getString(getContext().getContentResolver(),
                            name);

                    // "1" gives true, any other text false, and an absent setting null.
                    return settingString == null ? null : settingString.equals("1");
                default:
                    return null;
            }
        } catch (Settings.SettingNotFoundException e) {
            return null;
        }
    }
}
