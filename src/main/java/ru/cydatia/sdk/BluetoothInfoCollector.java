/*
 * Reports Bluetooth adapter details as fingerprint JSON, after checking the permission that
 * matches the running API level.
 */
package ru.cydatia.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs BLUETOOTH_CONNECT from API 31 and BLUETOOTH below it. Without it, no data is returned at all.
 */
class BluetoothInfoCollector extends DataCollector {
    public BluetoothInfoCollector(Context context) {
        super(Cybertonica.Type.BLUETOOTH, context);
    }


    @SuppressLint("MissingPermission")
    @Nullable
    @Override
    public JSONObject collectFingerprintData() throws JSONException {
        // From API 31 (S) only BLUETOOTH_CONNECT is checked, and the next check covers the older
        // levels, so exactly one of the two applies on any device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        JSONObject json = new JSONObject();
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A device with no Bluetooth hardware has no default adapter, and that case yields
            // {isEnabled:false} rather than null.
            if (bluetoothAdapter == null) {
                json.put("isEnabled", false);
                return json;
            }

            // Here isEnabled true only means an adapter exists; whether the radio is switched on
            // is not queried.
            json.put("isEnabled", true);
            json.put("name", bluetoothAdapter.getName());
            json.put("bondedDevices", bluetoothAdapter.getBondedDevices());
        } catch (JSONException jsonException) {
            json.put("isEnabled", false);
        }

        return json;
    }
}
