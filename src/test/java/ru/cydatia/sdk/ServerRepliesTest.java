/*
 * Runs the SDK against a local scoring server to check failure handling. A failed fingerprint is
 * counted, retried once the test advances the worker thread's clock, and kept in history as
 * unsuccessful. Then repeated tracking failures turn the circuit breaker on, which keeps tracking
 * from the server until advancing the worker turns it off again.
 */
package ru.cydatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import scoringserver.ScoringServer;

@RunWith(RobolectricTestRunner.class)
public class ServerRepliesTest {

    @Test
    public void failuresAreCountedRetriedAndTripTheBreaker() throws Exception {
        // try-with-resources closes the server even when an assertion fails part way through.
        try (ScoringServer server = new ScoringServer(Collections.emptyMap())) {
            Cybertonica sdk = Cybertonica.getInstance();
            sdk.setApplicationContext(RuntimeEnvironment.getApplication());
            sdk.setProperty(ConfigurationKey.MAX_REQUEST_DELAY, "1").setProperty(ConfigurationKey.MAX_RETRIES_COUNT, "2");
            server.failNext(1);
            sdk.start("team", server.getUrl());
            // await idles the main looper every 10 ms, for up to 10 s, until the first fingerprint
            // failure is counted; at that point nothing has reached the server yet.
            TestSupport.await(() -> ErrorCounter.getInstance().getFingerprintFailCount() == 1);
            assertTrue(server.received(ScoringServer.FINGERPRINT).isEmpty());
            // the retry waits between 1 and 10 times MAX_REQUEST_DELAY
            TestSupport.advanceWorker(Duration.ofSeconds(11));
            // Eleven seconds pass the longest 10 s wait, so the retried fingerprint must have
            // arrived by now.
            TestSupport.await(() -> server.received(ScoringServer.FINGERPRINT).size() == 1);
            JSONArray history = CybertonicaManager.getStore().getHistoryArray();
            assertEquals(1, history.length());
            // The test expects a single history entry marked unsuccessful, even though the retry
            // later reached the server.
            assertFalse(history.getJSONObject(0).getBoolean("isSuccess"));
            assertTrue(CybertonicaManager.getStore().getLastFingerprintTime() > 0);

            // the first failure above counted once; two more pass the limit of 2
            server.failNext(2);
            sdk.forceSendTracking();
            sdk.forceSendTracking();
            TestSupport.await(() -> CircuitBreaker.getInstance().isActive());
            sdk.forceSendTracking();
            // The half-second pause gives a send time to show up; none may arrive while the
            // breaker is on.
            Thread.sleep(500);
            assertTrue(server.received(ScoringServer.TRACKING).isEmpty());

            // The test expects the breaker to turn off within 3 s of worker time, after which
            // tracking gets through again.
            TestSupport.advanceWorker(Duration.ofSeconds(3));
            TestSupport.await(() -> !CircuitBreaker.getInstance().isActive());
            sdk.forceSendTracking();
            TestSupport.await(() -> server.received(ScoringServer.TRACKING).size() == 1);
        }
    }
}
