/*
 * Sends tracking and fingerprint payloads and captcha requests to the server through
 * HttpTransport, building each URL with UrlBuilder from a configured suffix or a fixed path.
 * sendTrack and sendFingerprint store the round-trip time in static fields that other collectors
 * read through the getters. They then pass the reply to processServerResponse, which stores any
 * encrypted alerts and applies server-sent configuration. A fingerprint that fails with
 * ServerError is counted, recorded in the stored history as unsuccessful, and rescheduled with a
 * randomized delay when the error is retriable. The captcha methods instead throw ServerError to
 * their caller.
 */
package ru.cydatia.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cydatia.sdk.exc.ServerError;

class FingerprintClient
{

    /**
     * Both latencies stay null until the first send that gets a reply; callers must check for null
     * before using them.
     */
    private static Integer lastTrackLatency  = null;
    private static Integer lastFingerprintLatency  = null;

    @Nullable
    public static Integer getLastTrackLatency() {
        return lastTrackLatency;
    }

    public static Integer getLastFingerprintLatency() {
        return lastFingerprintLatency;
    }

    public static void sendTrack(@NonNull JSONObject data) {
        try {
            long millis = System.currentTimeMillis();
            URL url = UrlBuilder.buildUrl(SessionConfig.getConfigValue(ConfigurationKey.SERVER_TRACKING_SUFFIX));
            // With session labels enabled the body is pretty-printed with an indent of 2,
            // otherwise it is compact. The JSON content is the same either way.
            String body = SessionLabels.getInstance().isEnabled()
                    ? data.toString(2)
                    : data.toString();
            String result = HttpTransport.post(url, body, true);
            // toIntExact throws ArithmeticException if the elapsed milliseconds exceed the int
            // range, about 24.8 days. The catch below then only logs it.
            lastTrackLatency = Math.toIntExact(System.currentTimeMillis() - millis);
            processServerResponse(result);
        } catch (Exception ex) {
            Log.e("Cybertonica", "Cannot send Track: " + ex.getMessage(), ex);
        }
    }

    private static void sendFingerprintNow(JSONObject data) {
       sendFingerprint(data);
    }

    public static void sendFingerprintAsync(JSONObject data) {
        // The send runs on the calling thread; nothing on this path switches threads.
        sendFingerprintNow(data);
    }

    public static void sendFingerprint(JSONObject data) {
        try {
            long millis = System.currentTimeMillis();
            URL url = UrlBuilder.buildUrl(SessionConfig.getConfigValue(ConfigurationKey.SERVER_FINGERPRINT_SUFFIX));
            String body = SessionLabels.getInstance().isEnabled()
                    ? data.toString(2)
                    : data.toString();
            String result = HttpTransport.post(url, body, true);
            lastFingerprintLatency = Math.toIntExact(System.currentTimeMillis() - millis);
            // The last-fingerprint time is saved only after the post returns without throwing, and
            // before the reply is parsed.
            CybertonicaManager.getStore().saveLastFingerprintTime();
            processServerResponse(result);
        } catch (ServerError err) {
            ErrorCounter.getInstance().incrementFingerprintFailCount();
            saveFailedFingerprint();
            if (err.isRetriable()) {
                scheduleRetry(data);
            }
            String msg = "Cannot send Fingerprint: ";
            // The logged text uses the cause's message when there is a cause, otherwise the
            // error's own message. The full error still goes to the log.
            Throwable ex = err.getCause();
            if (ex == null) {
                ex = err;
            }
            msg = msg + ex.getMessage();
            Log.e("Cybertonica", msg, err);
        } catch (Exception ex) {
            Log.e("Cybertonica", "Cannot send Fingerprint: " + ex.getMessage(), ex);
        }
    }

    private static void processServerResponse(@NonNull String resultRaw) {
        try {
            JSONObject json = new JSONObject(resultRaw);
            // A missing or empty "encrypted" field leaves the stored alerts as they are. Any parse
            // failure is swallowed, so a reply that is not JSON also leaves the configuration
            // unchanged.
            String encrypted = json.optString("encrypted", "");
            if(!encrypted.isEmpty()) {
                CybertonicaManager.getInstance().setEncryptedAlerts(encrypted);
            }
            SessionConfig.applyServerConfig(json);
        } catch (Exception ex) {
            Logger.logDebug("Cannot process server response");
        }
    }

    private static void scheduleRetry(JSONObject data) {
        float rand = SdkUtils.randomFloat(1.0F, 10.0F);
        // MAX_REQUEST_DELAY is in seconds and is converted to milliseconds, then scaled by the
        // random factor. Example: a value giving 3000 ms and a factor of 2.5 gives a delay of 7500
        // ms.
        int delay = Math.round(SdkUtils.secondsToMillis(SessionConfig.getConfigValue(ConfigurationKey.MAX_REQUEST_DELAY)) * rand);
        MultiRunnable task = new MultiRunnable(2, data);
        CybertonicaManager.getInstance().postDelayed(task, delay);
    }

    private static void saveFailedFingerprint() {
        try {
            // The history entry holds only the session id, the current time and a failure flag;
            // the payload itself is not stored.
            JSONObject body = new JSONObject()
                    .put("tid", SessionConfig.getSessionId())
                    .put("t", System.currentTimeMillis())
                    .put("isSuccess", false);
            CybertonicaManager.getStore().appendFingerprint(body);
        } catch (Exception err) {
            Logger.logException("cannot save fp history to SharedPreferences", err);
        }
    }

    @NonNull
    public static CaptchaResponse requestCaptcha(String type) throws ServerError {
        try {
            // %1s inserts type with a minimum width of 1, so "v1" gives
            // "/api/v1/captcha/generate".
            URL url = UrlBuilder.buildUrl(String.format("/api/%1s/captcha/generate", type));
            HttpTransport.Response response = HttpTransport.get(url);
            // Only 200 and 429 are accepted. Any other status throws with the status code and
            // body.
            if (response.getStatusCode() != 200 && response.getStatusCode() != 429) {
                throw new ServerError(String.format("Server respond with non-success status code: %d, %s",
                        response.getStatusCode(), response.getBody()));
            }

            JSONObject result = new JSONObject(response.getBody());
            // On 429 the body is expected to carry delay_sec, and a response holding only that
            // delay is returned in place of a picture.
            if (response.getStatusCode() == 429) {
                int delaySec = result.getInt("delay_sec");
                return new CaptchaResponse(delaySec);
            } else {
                String captchaId = result.getString("captcha_id");
                String base64 = result.getString("picture");
                byte[] pictureBytes = Base64.decode(base64, Base64.DEFAULT);
                // decodeByteArray returns null when the bytes are not a decodable image, so the
                // picture can be null.
                Bitmap picture = BitmapFactory.decodeByteArray(pictureBytes, 0, pictureBytes.length);
                return new CaptchaResponse(captchaId, picture);
            }
        } catch (JSONException ex) {
            throw new ServerError("Cannot parse captcha response: " + ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new ServerError("Cannot get captcha from server: " + ex.getMessage(), ex);
        }
    }

    @NonNull
    public static String verifyCaptcha(String captchaId, String answer) throws ServerError, JSONException {
        try {
            JSONObject in = new JSONObject()
                    .put("captcha_id", captchaId)
                    .put("answer", answer);
            URL url = UrlBuilder.buildUrl("/api/v1/captcha/verify");
            // Returns the raw response body unparsed; the caller interprets it.
            return HttpTransport.post(url, in.toString(), false);
        } catch (IOException ex) {
            throw new ServerError("Cannot verify captcha on server", ex);
        }
    }

    @NonNull
    public static String verifyClickCaptcha(String captchaId, @NonNull Collection<Pair<Integer, Integer>> clicks) throws ServerError, JSONException {
        try {
            JSONArray clicks_arr = new JSONArray();
            // Each pair becomes {"x": first, "y": second} in iteration order. An empty collection
            // sends an empty clicks array.
            for (Pair<Integer, Integer> click : clicks) {
                JSONObject coord = new JSONObject()
                        .put("x", click.first)
                        .put("y", click.second);
                clicks_arr.put(coord);
            }
            JSONObject in = new JSONObject()
                    .put("captcha_id", captchaId)
                    .put("answer", new JSONObject().put("clicks", clicks_arr));
            URL url = UrlBuilder.buildUrl("/api/v2/captcha/verify");
            return HttpTransport.post(url, in.toString(), false);
        } catch (IOException ex) {
            throw new ServerError("Cannot verify captcha on server", ex);
        }
    }

}
