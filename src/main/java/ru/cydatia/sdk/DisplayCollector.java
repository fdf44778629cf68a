/*
 * Reports screen geometry, density and brightness as JSON. The constructor fills a DisplayMetrics
 * object once from the default display, and collectFingerprintData only reads that snapshot, so it
 * reflects the display as it was when the collector was created.
 */
package ru.cydatia.sdk;

import android.content.Context;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

class DisplayCollector extends DataCollector {
    /**
     * Filled in the constructor; if no window manager is available, every field stays zero.
     */
    private final DisplayMetrics metrics = new DisplayMetrics();

    public DisplayCollector(Context context) {
        super(Cybertonica.Type.DISPLAY_INFO, context);

        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            final Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
        }
    }

    @Nullable
    private String getBrightness() {
        try {
            return String.valueOf(normalizeBrightness(Settings.System.getInt(
                getContext().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS
            )));
        } catch (Settings.SettingNotFoundException ignored) {
            // A missing setting gives null, and JSONObject.put with null removes the key, so
            // brightness is left out.
            return null;
        }
    }

    public static double normalizeBrightness(Integer brightness) {
        // Maps the 0 to 255 setting onto 0 to 1; for example, 128 gives about 0.502 and 255 gives
        // 1.0.
        return brightness / 255.0;
    }

    @Override
    public JSONObject collectFingerprintData() throws JSONException {
        JSONObject result = new JSONObject();
        // Width then height in pixels, for example "1080x2400".
        result.put("screenResolution", metrics.widthPixels + "x" + metrics.heightPixels);
        result.put("densityDpi", metrics.densityDpi);
        result.put("density", metrics.density);
        result.put("scaledDensity", metrics.scaledDensity);
        result.put("xdpi", metrics.xdpi);
        result.put("ydpi", metrics.ydpi);
        result.put("compatibleWidthLimitDp", getContext().getApplicationInfo().compatibleWidthLimitDp);
        result.put("brightness", getBrightness());
        return result;
    }
}
