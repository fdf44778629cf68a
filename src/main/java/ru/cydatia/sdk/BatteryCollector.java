/*
 * Reads the current battery-changed sticky intent and turns it into a JSON object of level
 * percent, charging flag and plug name; fingerprint and tracking calls return the same data.
 */
package ru.cydatia.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Battery level, charging state and plug source from the sticky battery-changed broadcast. Empty
 * when no such broadcast has been sent.
 */
class BatteryCollector extends DataCollector {
    public BatteryCollector(Context context) {
        super(Cybertonica.Type.BATTERY, context);
    }

    @Override
    public Object collectFingerprintData() throws JSONException {
        return collectTrackingData();
    }

    @Override
    public JSONObject collectTrackingData() throws JSONException {
        JSONObject data = new JSONObject();
        // A null receiver registers nothing and just returns the last sticky intent, or null if
        // there is none.
        Intent battery = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return data;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Absent extras read as -1 and skip the level; otherwise percent is integer division, e.g.
        // level 37 of scale 50 gives 74.
        if (level >= 0 && scale > 0) {
            data.put("level", level * 100 / scale);
        }
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging.
        data.put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        data.put("plugged", plugName(battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)));
        return data;
    }

    private static String plugName(int plugged) {
        switch (plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                return "ac";
            case BatteryManager.BATTERY_PLUGGED_USB:
                return "usb";
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                return "wireless";
            // Any other value, including 0 when the extra is absent, gives none.
            default:
                return "none";
        }
    }
}
