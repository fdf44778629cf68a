/*
 * Drives the example app end to end under Robolectric against a local ScoringServer: opening
 * MainActivity starts the library, then the run waits for a fingerprint payload, taps to get a
 * tracking payload, fetches and verifies a captcha, forces one more send of each kind and prints
 * what arrived. Library callbacks land on the main looper, so each wait goes through await, which
 * idles that looper between polls.
 */
package ru.cydatia.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.cydatia.sdk.BitmapCallback;
import ru.cydatia.sdk.Cybertonica;
import ru.cydatia.sdk.StringCallback;
import scoringserver.ScoringServer;

/**
 * Runs the example app under Robolectric (the Android host here) against the stand-in scoring
 * server and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class CybertonicaExample {

    @Test
    public void run() throws Exception {
        // The server is closed when the run ends, even if a step throws.
        try (ScoringServer server = new ScoringServer(Collections.emptyMap())) {
            ExampleApplication app = (ExampleApplication) RuntimeEnvironment.getApplication();
            Intent intent = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_SERVER_URL, server.getUrl());
            // setup() takes the activity through create, start and resume, so its onCreate has
            // already started the library before the session id is read.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            System.out.println("session id: " + activity.getSessionId());
            await(() -> !server.received(ScoringServer.FINGERPRINT).isEmpty());

            long now = SystemClock.uptimeMillis();
            // Down then up at (100, 200) with equal down and event times make one tap on the decor
            // view.
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, 200, 0));
            }
            await(() -> !server.received(ScoringServer.TRACKING).isEmpty());

            // Any of the three callbacks fills the holder, so the wait ends on a delay, an image
            // or an error, and the id printed and looked up below may be that text.
            AtomicReference<String> captchaId = new AtomicReference<>();
            Cybertonica.getInstance().getCaptcha(new BitmapCallback() {
                public void onProgress(int delaySec) {
                    captchaId.set("throttled for " + delaySec + " s");
                }

                public void onImageLoaded(String id, Bitmap bitmap) {
                    captchaId.set(id);
                }

                public void onError(Exception error) {
                    captchaId.set("error: " + error);
                }
            });
            await(() -> captchaId.get() != null);
            System.out.println("captcha id: " + captchaId.get());

            AtomicReference<String> verify = new AtomicReference<>();
            Object answer = server.answerOf(captchaId.get());
            Cybertonica.getInstance().verifyCaptcha(captchaId.get(), String.valueOf(answer), new StringCallback() {
                public void onSuccess(String reply) {
                    verify.set(reply);
                }

                public void onError(Exception error) {
                    verify.set("error: " + error);
                }
            });
            await(() -> verify.get() != null);
            System.out.println("verify reply: " + verify.get());

            // Counts taken before the forced sends, so the wait below needs new payloads rather
            // than those already received.
            int fingerprints = server.received(ScoringServer.FINGERPRINT).size();
            int trackings = server.received(ScoringServer.TRACKING).size();
            Cybertonica.getInstance().forceSendFingerprint();
            Cybertonica.getInstance().forceSendTracking();
            // Also waits for the application's subscribe listener to have stored a value.
            await(() -> server.received(ScoringServer.FINGERPRINT).size() > fingerprints
                    && server.received(ScoringServer.TRACKING).size() > trackings && app.getLatestAlert() != null);
            System.out.println("listener value: " + app.getLatestAlert());
            print("fingerprint", server.received(ScoringServer.FINGERPRINT));
            print("tracking", server.received(ScoringServer.TRACKING));
        }
    }

    /**
     * Sorts each payload's keys so the output doesn't depend on JSON iteration order.
     */
    private static void print(String name, List<JSONObject> payloads) {
        for (JSONObject payload : payloads) {
            List<String> keys = new java.util.ArrayList<>();
            payload.keys().forEachRemaining(keys::add);
            Collections.sort(keys);
            System.out.println(name + " payload keys: " + keys);
        }
    }

    // Lets the main looper deliver the library's callbacks until the condition holds.
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of idle plus a 10 ms sleep, about ten seconds; if the condition
        // never holds the loop just ends and the caller goes on without an error.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle delivers anything posted after the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
