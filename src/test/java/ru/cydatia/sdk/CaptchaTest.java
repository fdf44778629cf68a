/*
 * Exercises the captcha round trip against a local ScoringServer. It fetches a text captcha and
 * answers it wrongly, then answers a second one correctly. It then fetches a click captcha,
 * answers with the server's points shifted slightly, and sees a further fetch throttled. A second
 * test closes the server so that verification fails. Outcome implements both callback interfaces
 * and records the last value with whether it arrived on the main thread, and every await asserts
 * main-thread delivery.
 */
package ru.cydatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import scoringserver.ScoringServer;

@RunWith(RobolectricTestRunner.class)
public class CaptchaTest {

    /** What one callback got, and whether it came on the main thread. */
    private static final class Outcome implements BitmapCallback, StringCallback {
        /**
         * volatile because callbacks write from whatever thread delivers them while the test
         * thread polls.
         */
        volatile Object value;
        volatile boolean onMain;

        private void set(Object got) {
            // onMain is written before value, so once await sees a non-null value, the volatile
            // ordering guarantees onMain already holds the matching flag.
            onMain = Looper.myLooper() == Looper.getMainLooper();
            value = got;
        }

        /**
         * A progress call carries the wait in seconds, boxed as Integer, which the throttled fetch
         * below expects.
         */
        public void onProgress(int delaySec) {
            set(delaySec);
        }

        public void onImageLoaded(String captchaId, Bitmap bitmap) {
            set(new Object[]{captchaId, bitmap});
        }

        public void onSuccess(String reply) {
            set(reply);
        }

        public void onError(Exception error) {
            set(error);
        }

        /**
         * Waits for any callback, then asserts it ran on the main looper. value is never cleared,
         * so a second callback would only overwrite it.
         */
        Object await() throws InterruptedException {
            TestSupport.await(() -> value != null);
            assertTrue(onMain);
            return value;
        }
    }

    /**
     * Unpacks onImageLoaded's pair: it checks that a bitmap arrived and returns the captcha id as
     * element 0.
     */
    private static String[] image(Outcome outcome) throws InterruptedException {
        Object[] image = (Object[]) outcome.await();
        assertNotNull(image[1]);
        return new String[]{(String) image[0]};
    }

    /**
     * The verify reply is JSON text, and its boolean success field is the verdict.
     */
    private static boolean passed(Outcome outcome) throws Exception {
        return new JSONObject((String) outcome.await()).getBoolean("success");
    }

    @Test
    public void captchasAreFetchedVerifiedAndThrottled() throws Exception {
        try (ScoringServer server = new ScoringServer(Collections.emptyMap())) {
            Cybertonica sdk = Cybertonica.getInstance();
            sdk.setApplicationContext(RuntimeEnvironment.getApplication());
            sdk.start("team", server.getUrl());

            Outcome text = new Outcome();
            sdk.getCaptcha(text);
            String textId = image(text)[0];
            Outcome wrong = new Outcome();
            sdk.verifyCaptcha(textId, "wrong", wrong);
            assertEquals(false, passed(wrong));

            // The correct answer is sent for a second captcha rather than for the one already
            // answered wrongly.
            Outcome text2 = new Outcome();
            sdk.getCaptcha(text2);
            String text2Id = image(text2)[0];
            Outcome right = new Outcome();
            // answerOf gives the server's expected answer, which for a text captcha is a String.
            sdk.verifyCaptcha(text2Id, (String) server.answerOf(text2Id), right);
            assertEquals(true, passed(right));

            Outcome clicks = new Outcome();
            sdk.getCaptchaV2(clicks);
            String clicksId = image(clicks)[0];
            List<kotlin.Pair<Integer, Integer>> points = new ArrayList<>();
            // For a click captcha, answerOf holds int[]{x, y} points. Each is shifted by 3 on both
            // axes, so (40, 50) becomes (43, 47), and the answer still passes.
            for (Object point : (List<?>) server.answerOf(clicksId)) {
                int[] xy = (int[]) point;
                points.add(new kotlin.Pair<>(xy[0] + 3, xy[1] - 3));
            }
            Outcome clicked = new Outcome();
            sdk.verifyCaptchaV2(clicksId, points, clicked);
            assertEquals(true, passed(clicked));

            Outcome throttled = new Outcome();
            // A fetch right after the previous ones is answered with onProgress and a positive
            // delay instead of an image.
            sdk.getCaptchaV2(throttled);
            assertTrue((Integer) throttled.await() > 0);
        }
    }

    @Test
    public void serverErrorReachesCallback() throws Exception {
        try (ScoringServer server = new ScoringServer(Collections.emptyMap())) {
            Cybertonica sdk = Cybertonica.getInstance();
            sdk.setApplicationContext(RuntimeEnvironment.getApplication());
            sdk.start("team", server.getUrl());
            // With no server listening, the request fails and reaches onError on the main thread
            // as a ServerError.
            server.close();
            Outcome outcome = new Outcome();
            sdk.verifyCaptchaV2("unknown", Collections.singletonList(android.util.Pair.create(1, 2)), outcome);
            assertTrue(outcome.await() instanceof ru.cydatia.sdk.exc.ServerError);
        }
    }
}
