/*
 * Checks that settings given before start reach the outgoing data. A proxy URL, a property, user
 * and event ids, a disabled data type and an extra field are set, then read back from the SDK, the
 * URL query and the first fingerprint the server receives. The second test passes bad values and
 * expects each setter to throw. It also checks that a refused property keeps its old value and a
 * refused type stays enabled.
 */
package ru.cydatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.cydatia.sdk.exc.CybertonicaInitializationException;
import ru.cydatia.sdk.exc.InvalidConfigurationException;
import scoringserver.ScoringServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsReachThePayload() throws Exception {
        try (ScoringServer server = new ScoringServer(Collections.emptyMap())) {
            Cybertonica sdk = Cybertonica.getInstance();
            // Before start, the team and application id are not available, and the test expects
            // both getters to throw.
            assertThrows(RuntimeException.class, sdk::getTeam);
            assertThrows(RuntimeException.class, sdk::getApplicationId);
            // deviceApplication adds a battery broadcast, so a missing battery key below comes
            // from disableDataGathering, not from absent data.
            sdk.setApplicationContext(TestSupport.deviceApplication());
            sdk.setProxyUrl(server.getUrl())
                    .setProperty(ConfigurationKey.TRACKING_MAX_INTERVAL, "45")
                    .setUserId("user-1")
                    .setEventId("web", "order-9")
                    .disableDataGathering(Cybertonica.Type.BATTERY);
            sdk.setExtraField("campaign", "spring");
            assertEquals("45", sdk.getProperty(ConfigurationKey.TRACKING_MAX_INTERVAL));
            assertEquals("user-1", sdk.getUserId());

            // Only the team is passed here; requests still reach the local server through the
            // proxy URL set above.
            String sessionId = sdk.start("team");
            assertEquals(sessionId, sdk.getSessionId());
            // The query is also the assertion message, so a failure shows what was built.
            String query = UrlBuilder.buildUrl("/x").getQuery();
            assertTrue(query, query.contains("userId=user-1") && query.contains("eventChannel=web"));
            TestSupport.await(() -> !server.received(ScoringServer.FINGERPRINT).isEmpty());
            JSONObject fingerprint = server.received(ScoringServer.FINGERPRINT).get(0);
            assertFalse(fingerprint.has("battery"));
            assertTrue(fingerprint.has("device"));
            // The event id given with channel web comes back as extid inside the fingerprint's
            // eventId object.
            assertEquals("order-9", fingerprint.getJSONObject("eventId").getString("extid"));
            assertEquals("spring", fingerprint.getJSONObject("extra").getString("campaign"));
            assertEquals(sdk.getApplicationId(), fingerprint.getString("applicationId"));
            assertEquals("team", sdk.getTeam());
        }
    }

    @Test
    public void badValuesAreRefused() {
        Cybertonica sdk = Cybertonica.getInstance();
        // The current value is kept so the refused calls below can be shown to leave it alone.
        String before = sdk.getProperty(ConfigurationKey.MAX_RETRIES_COUNT);
        assertThrows(InvalidConfigurationException.class, () -> sdk.setProperty(ConfigurationKey.MAX_RETRIES_COUNT, "0"));
        assertThrows(InvalidConfigurationException.class, () -> sdk.setProperty(ConfigurationKey.SENSORS_ACCURACY_THRESHOLD, "-1"));
        assertThrows(InvalidConfigurationException.class, () -> sdk.setProperty(ConfigurationKey.MAX_RETRIES_COUNT, null));
        assertEquals(before, sdk.getProperty(ConfigurationKey.MAX_RETRIES_COUNT));
        assertThrows(InvalidConfigurationException.class, () -> sdk.setProxyUrl(null));
        assertThrows(InvalidConfigurationException.class, () -> sdk.setEventId("web", null));
        assertThrows(CybertonicaInitializationException.class, () -> sdk.setExtraField(null, "v"));
        // Disabling INSTALLED_APPS is refused with a different exception type, and the next line
        // checks it was not recorded.
        assertThrows(CybertonicaInitializationException.class, () -> sdk.disableDataGathering(Cybertonica.Type.INSTALLED_APPS));
        assertFalse(SessionConfig.getDisabledTypes().contains(Cybertonica.Type.INSTALLED_APPS));
    }
}
