package ru.cydatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class CollectorsTest {

    @Test
    public void rootIndicatorsFillTheDeviceBlock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(0, new ConfigStore(app).getItems().length());
        assertFalse(new ConfigStore(app).isEnabled());

        ShadowBuild.setTags("release-keys,test-keys");
        ConfigLoader.init(app);
        JSONObject device = new DeviceCollector(app).collectFingerprintData();
        assertTrue(device.getBoolean("rooted"));
        assertEquals("[\"test_keys\"]", device.getJSONArray("rootedTags").toString());
        assertFalse(device.getBoolean("busybox"));
    }

    @Test
    public void emulatorBuildIsTagged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(0, EmulatorDetector.collectTags(app).length());
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        JSONArray tags = EmulatorDetector.collectTags(app);
        assertEquals("fingerprint", tags.getString(0));
    }

    @Test
    public void batteryComesFromTheStickyBroadcast() throws Exception {
        BatteryCollector battery = new BatteryCollector(RuntimeEnvironment.getApplication());
        assertEquals(0, battery.collectTrackingData().length());
        battery = new BatteryCollector(TestSupport.deviceApplication());
        JSONObject data = battery.collectTrackingData();
        assertEquals(20, data.getInt("level"));
        assertTrue(data.getBoolean("charging"));
        assertEquals("usb", data.getString("plugged"));
    }
}
