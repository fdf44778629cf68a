/*
 * Checks single collectors under Robolectric, each by changing one input and reading the JSON it
 * produces. The inputs are build tags for root signs, the build fingerprint for emulator tags, and
 * a /proc/net/tcp line for the socket parser. The rest are a granted permission for Bluetooth, a
 * media insert for screenshot counting and a sticky battery broadcast for the battery collector.
 */
package ru.cydatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CollectorsTest {

    @Test
    public void rootIndicatorsFillTheDeviceBlock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Baseline with Robolectric's default build: no rooted tags and no busybox.
        assertEquals(0, new ConfigStore(app).getRootedTags().length());
        assertFalse(new ConfigStore(app).hasBusybox());

        // Of the two tags, only test-keys is reported, written as test_keys; release-keys does not
        // count as a root sign.
        ShadowBuild.setTags("release-keys,test-keys");
        ConfigLoader.init(app);
        JSONObject device = new DeviceCollector(app).collectFingerprintData();
        assertTrue(device.getBoolean("rooted"));
        assertEquals("[\"test_keys\"]", device.getJSONArray("rootedTags").toString());
        // Root comes from the tags alone, and busybox stays false, so the two signs are reported
        // separately.
        assertFalse(device.getBoolean("busybox"));
    }

    @Test
    public void emulatorBuildIsTagged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The default build yields no emulator tags; once the fingerprint is set, the first tag
        // names the fingerprint as the matching sign.
        assertEquals(0, EmulatorDetector.collectTags(app).length());
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        JSONArray tags = EmulatorDetector.collectTags(app);
        assertEquals("fingerprint", tags.getString(0));

        // a listening socket in /proc/net/tcp: no remote address, state 0A
        SecurityChecks.TcpEntry entry = SecurityChecks.TcpEntry.parse(
                "   0: 0100007F:13AD 00000000:0000 0A 00000000:00000000 00:00000000 00000000  1000 0 5417 1".split("\\W+"));
        // Splitting on runs of non-word characters separates each address from its port, and the
        // hex fields parse to ints, so state 0A reads back as 0x0A.
        assertEquals(0, entry.remoteAddress);
        assertEquals(0x0A, entry.state);
    }

    @Test
    public void bluetoothNeedsOnlyTheConnectPermissionFromApi31() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothInfoCollector bluetooth = new BluetoothInfoCollector(app);
        // Without BLUETOOTH_CONNECT the collector returns null; granting only that permission is
        // enough for isEnabled to appear.
        assertNull(bluetooth.collectFingerprintData());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(bluetooth.collectFingerprintData().has("isEnabled"));
    }

    @Test
    public void capitalisedScreenshotFolderCountsBelowApi29() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues screenshot = new ContentValues();
        // One image row whose relative path uses the capitalised Screenshots folder.
        screenshot.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, "Pictures/Screenshots/");
        screenshot.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "Screenshot_20240101-120000.png");
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, screenshot);
        ScreenshotSignals signals = new ScreenshotSignals(app);
        // Puts the signals in the foreground-visible state before the change notification arrives.
        signals.onAppStateChanged(CurrentActivityTracker.AppState.FOREGROUND_VISIBLE);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so ReflectionHelpers rewrites it to P (API 28) for the
        // notification only; finally restores it so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            app.getContentResolver().notifyChange(uri, null);
            // Idling the main looper runs the pending observer callbacks while SDK_INT still reads
            // P.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // One insert gives a count of one.
        assertEquals(1, signals.collectTrackingData().getInt("screenshot"));
    }

    @Test
    public void batteryComesFromTheStickyBroadcast() throws Exception {
        BatteryCollector battery = new BatteryCollector(RuntimeEnvironment.getApplication());
        // The plain test application has no sticky battery broadcast, so the collector returns an
        // empty object.
        assertEquals(0, battery.collectTrackingData().length());
        // deviceApplication supplies a broadcast that reads back as level 20, charging, plugged
        // into usb.
        battery = new BatteryCollector(TestSupport.deviceApplication());
        JSONObject data = battery.collectTrackingData();
        assertEquals(20, data.getInt("level"));
        assertTrue(data.getBoolean("charging"));
        assertEquals("usb", data.getString("plugged"));
    }
}
