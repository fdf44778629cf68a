/*
 * Runs start end to end against a local ScoringServer that sends two settings, one numeric and one
 * not. It checks the argument checks, that a second start changes nothing, and the server settings
 * and listener. It also checks the fingerprint and tracking payloads, block keys under a Turkish
 * locale, error log upload, and pause and resume.
 */
package ru.cydatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.cydatia.sdk.exc.InvalidConfigurationException;
import scoringserver.ScoringServer;

@RunWith(RobolectricTestRunner.class)
public class CybertonicaTest {

    @Test
    public void startSendsPayloadsAppliesServerConfigAndTellsListener() throws Exception {
        Map<String, String> settings = new HashMap<>();
        // The server offers two settings. 30 for TRACKING_MAX_INTERVAL is applied, while the
        // non-numeric MAX_RETRIES_COUNT is refused, so that property stays 3.
        settings.put("TRACKING_MAX_INTERVAL", "30");
        settings.put("MAX_RETRIES_COUNT", "many");
        try (ScoringServer server = new ScoringServer(settings)) {
            Cybertonica sdk = Cybertonica.getInstance();
            sdk.setApplicationContext(TestSupport.deviceApplication());
            AtomicReference<String> alert = new AtomicReference<>();
            AtomicBoolean onMain = new AtomicBoolean();
            // The listener records the alert text and whether it ran on the main looper.
            sdk.subscribe(value -> {
                alert.set(value);
                onMain.set(Looper.myLooper() == Looper.getMainLooper());
            });
            // A null team or a null URL throws InvalidConfigurationException, leaving the SDK
            // unstarted and with no alerts.
            assertThrows(InvalidConfigurationException.class, () -> sdk.start(null, server.getUrl()));
            assertThrows(InvalidConfigurationException.class, () -> sdk.start("team-a", null, "user-7"));
            assertFalse(sdk.isStarted());
            assertNull(sdk.getLatestEncryptedAlerts());

            String sessionId = sdk.start("team-a", server.getUrl(), "user-7");
            // A second start while running returns the same session id and keeps the first team;
            // team-b is ignored.
            assertEquals(sessionId, sdk.start("team-b"));
            assertEquals("team-a", sdk.getTeam());
            // Both the listener call and the applied setting arrive asynchronously after start, so
            // the test waits for both.
            TestSupport.await(() -> alert.get() != null && "30".equals(sdk.getProperty(ConfigurationKey.TRACKING_MAX_INTERVAL)));
            assertTrue(onMain.get());
            assertEquals(alert.get(), sdk.getLatestEncryptedAlerts());
            assertEquals("3", sdk.getProperty(ConfigurationKey.MAX_RETRIES_COUNT));

            // The first fingerprint carries the session id, the team as apiuser, the user id and
            // the application id, plus every listed block.
            JSONObject fingerprint = server.received(ScoringServer.FINGERPRINT).get(0);
            assertEquals(sessionId, fingerprint.getString("sessionId"));
            assertEquals("team-a", fingerprint.getString("apiuser"));
            assertEquals("user-7", fingerprint.getString("userId"));
            assertEquals(sdk.getApplicationId(), fingerprint.getString("applicationId"));
            for (String block : new String[]{"device", "display_info", "os", "battery", "network",
                    "motion", "device_settings", "system"}) {
                assertTrue(block, fingerprint.has(block));
            }
            // Level 20 comes from deviceApplication's battery broadcast.
            assertEquals(20, fingerprint.getJSONObject("battery").getInt("level"));
            assertTrue(fingerprint.getJSONObject("device").has("availEffectiveMem"));

            // forceSendTracking reports true here, and the first tracking payload is numbered 1.
            assertTrue(sdk.forceSendTracking());
            TestSupport.await(() -> !server.received(ScoringServer.TRACKING).isEmpty());
            JSONObject tracking = server.received(ScoringServer.TRACKING).get(0);
            for (String block : new String[]{"touch_event", "motion", "battery", "cpu", "signals", "keyboard"}) {
                assertTrue(block, tracking.has(block));
            }
            assertEquals(1, tracking.getInt("track_number"));

            // block keys keep their Latin i in a Turkish locale
            Locale.setDefault(new Locale("tr", "TR"));
            assertTrue(sdk.forceSendFingerprint());
            TestSupport.await(() -> server.received(ScoringServer.FINGERPRINT).size() == 2);
            List<JSONObject> fingerprints = server.received(ScoringServer.FINGERPRINT);
            // Only the second fingerprint is checked for fpLatency.
            assertTrue(fingerprints.get(1).has("fpLatency"));
            assertTrue(fingerprints.get(1).has("display_info"));

            // The uploaded LOGEVENT data is the message, a colon and the exception's toString.
            Logger.reportError("disk full", new IllegalStateException("no space"));
            TestSupport.await(() -> server.received(ScoringServer.LOGEVENT).stream()
                    .anyMatch(event -> event.optString("data").startsWith("disk full: java.lang.IllegalStateException: no space")));

            // pause and resume change isPaused at once, with no waiting.
            sdk.pause();
            assertTrue(sdk.isPaused());
            sdk.resume();
            assertFalse(sdk.isPaused());
        }
    }
}
