/*
 * Collects OS and build properties into one JSON object as fingerprint data, registered under the
 * OS type. Values come from Build, Build.VERSION, the app's locales and
 * DeviceIdentifiers.getSerialHash.
 */
package ru.cydatia.sdk;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SystemInfoCollector extends DataCollector {

    private Locale getLocale() {
        // Uses the first locale of the app's resource configuration, which can differ from the JVM
        // default written under defaultLocale.
        return getContext().getResources().getConfiguration().getLocales().get(0);
    }

    @Nullable
    @Override
    public JSONObject collectFingerprintData() throws JSONException {

        JSONObject systemData = new JSONObject();
        systemData.put("systemVersion", Build.VERSION.SDK_INT);
        // The same release string is written under both release and releaseVersion.
        String releaseVersion = Build.VERSION.RELEASE;
        systemData.put("release", releaseVersion);
        systemData.put("defaultLocale", Locale.getDefault().getLanguage());
        // The Locale object itself is stored, not a pre-built string.
        systemData.put("localeIdentifier", getLocale());
        systemData.put("model", Build.MODEL);
        systemData.put("board", Build.BOARD);
        systemData.put("bootloader", Build.BOOTLOADER);
        systemData.put("brand", Build.BRAND);
        systemData.put("device", Build.DEVICE);
        systemData.put("display", Build.DISPLAY);
        systemData.put("fingerprint", Build.FINGERPRINT);
        systemData.put("hardware", Build.HARDWARE);
        systemData.put("id", Build.ID);
        systemData.put("manufacturer", Build.MANUFACTURER);
        systemData.put("product", Build.PRODUCT);
        systemData.put("tags", Build.TAGS);
        // Build.TIME is the build time in milliseconds since the epoch.
        systemData.put("time", Build.TIME);
        systemData.put("type", Build.TYPE);
        systemData.put("user", Build.USER);
        systemData.put("host", Build.HOST);
        systemData.put("cpu_abi", Build.CPU_ABI);
        systemData.put("cpu_abi2", Build.CPU_ABI2);
        systemData.put("version_codename", Build.VERSION.CODENAME);
        systemData.put("version_incremental", Build.VERSION.INCREMENTAL);
        systemData.put("releaseVersion", releaseVersion);
        systemData.put("serialHash", DeviceIdentifiers.getSerialHash());
        systemData.put("version_preview_sdk_int", Build.VERSION.PREVIEW_SDK_INT);
        systemData.put("version_security_patch", Build.VERSION.SECURITY_PATCH);
        // The ABI arrays are wrapped in JSONArray so each is written as a list.
        systemData.put("supported_32_bit_abis", new JSONArray(Build.SUPPORTED_32_BIT_ABIS));
        systemData.put("supported_64_bit_abis", new JSONArray(Build.SUPPORTED_64_BIT_ABIS));

        // Get the radioVersion if set
        String radioVersion = Build.getRadioVersion();
        if (radioVersion != null) {
            systemData.put("radioVersion", radioVersion);
        }

        return systemData;
    }

    /**
     * Registers under the OS type; only fingerprint collection is overridden here.
     */
    public SystemInfoCollector(Context context) {
        super(Cybertonica.Type.OS, context);
    }
}
