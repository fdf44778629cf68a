package ru.cydatia.sdk;

import android.app.Activity;
import android.app.Application;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.cydatia.sdk.exc.CybertonicaInitializationException;
import ru.cydatia.sdk.exc.InvalidConfigurationException;

/**
 * Singleton entry point. The one instance is created eagerly, and its field keeps the value s.b()
 * returned at construction.
 */
public class Cybertonica {
    private final CybertonicaManager a;
    private static final Cybertonica b = new Cybertonica();

    public enum Type {
        BATTERY,
        OS,
        TOUCH_EVENT,
        NETWORK,
        MOTION,
        CYBERTONICA_INFO,
        DEVICE,
        DISPLAY_INFO,
        BLUETOOTH,
        CYBERTONICA_INNER,
        CPU,
        DEVICE_SETTINGS,
        INSTALLED_APPS,
        SIGNALS,
    }


    private Cybertonica() {
        this.a = CybertonicaManager.getInstance();
    }

    /**
     * @return methods entry point
     */
    @NonNull
    public static Cybertonica getInstance() {
        return b;
    }

    /**
     * @param team             - team name
     * @param serverBaseUrl    - base url
     * @return initialized session id
     * @throws CybertonicaInitializationException in case of wrong or absent parameters
     */
    @NonNull
    public String start(String team, String serverBaseUrl) throws CybertonicaInitializationException {
        // Both checks run before anything is stored, so a null argument leaves the base URL
        // unchanged.
        if (team == null) {
            throw new InvalidConfigurationException("team", null);
        }
        if (serverBaseUrl == null) {
            throw new InvalidConfigurationException("proxyUrl", null);
        }
        // The URL is stored before start(team), so it takes effect even if the SDK is already
        // started and start(team) only returns the session id.
        SessionConfig.setConfigValue(ConfigurationKey.SERVER_BASE_URL, serverBaseUrl);
        return start(team);
    }

    /**
     * @param team             - team name
     * @param serverBaseUrl    - base url
     * @param userId           - user id
     * @return initialized session id
     * @throws CybertonicaInitializationException in case of wrong or absent parameters
     */
    @NonNull
    public String start(String team, String serverBaseUrl, String userId) throws CybertonicaInitializationException {
        if (team == null) {
            throw new InvalidConfigurationException("team", null);
        }
        if (serverBaseUrl == null) {
            throw new InvalidConfigurationException("proxyUrl", null);
        }
        // The userId is not checked and may be null. It is set before starting, so it is in place
        // even when the SDK was already running.
        setUserId(userId);
        return start(team, serverBaseUrl);
    }

    /**
     * @param team              - team name
     * @return initialized session id
     * @throws CybertonicaInitializationException in case of wrong or absent parameters
     */
    @NonNull
    public String start(String team) throws CybertonicaInitializationException {
        if (team == null) {
            throw new InvalidConfigurationException("team", null);
        }
        // Repeated calls only return the current session id and ignore the team argument.
        if (isStarted()) {
            return getSessionId();
        }

        // The j0 calls bracket a.a(team) under the label start. If a.a throws, the closing call is
        // skipped.
        StepTimer.getInstance().startStep("start");

        a.start(team);
        StepTimer.getInstance().endStep("start");
        return getSessionId();
    }

    /**
     * @return previously obtained or current session id
     */
    @NonNull
    public String getSessionId() {
        return SessionConfig.getSessionId();
    }

    @Deprecated
    @Nullable
    public String getDeviceId() {
        return DeviceIdentifiers.getDeviceId(CybertonicaManager.getInstance().getContext());
    }

    public Cybertonica subscribe(@NonNull ValueCallback listener) {
        a.setListener(listener);
        return this;
    }

    /**
     * Checks if this sdk's manager is started or not
     *
     * @return whether library is started or not
     */
    public boolean isStarted() {
        return a.isStarted();
    }

    /**
     * @param application application object
     */
    public void setApplicationContext(@NonNull Application application) {
        // Only the first application context is kept. Later calls return early and do not register
        // the lifecycle callbacks again.
        if (CybertonicaManager.getInstance().getContext() != null) {
            return;
        }
        CybertonicaManager.setContext(application.getApplicationContext());

        application.registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
    }

    /**
     * @return application id
     */
    @NonNull
    @Deprecated
    public String getApplicationId() {
        // Throws RuntimeException while h.b() is still null, instead of returning null.
        if (SessionConfig.getApplicationId() == null) {
            throw new RuntimeException("applicationId is not ready yet");
        }
        return SessionConfig.getApplicationId();
    }

    /**
     * @param activity activity object
     */
    public void setActivityContext(@NonNull Activity activity) {
        ActivityTracker.getInstance().notifyActivityStarted(activity);
    }

    /**
     * Sets an additional parameter
     *
     * @param key   key string
     * @param value value string
     */
    public void setExtraField(String key, String value) {
        // A null key throws, while a null value is passed on unchecked.
        if (key == null) {
            throw new CybertonicaInitializationException("key is null!");
        }
        CustomParams.getInstance().put(key, value);
    }

    /**
     * @param userId user id
     */
    public Cybertonica setUserId(String userId) {
        SessionConfig.setUserId(userId);
        return this;
    }

    /**
     * @return previously set user id
     */
    @Nullable
    public String getUserId() {
        return SessionConfig.getUserId();
    }

    /**
     * @return previously set team
     */
    @NonNull
    public String getTeam() {
        // Throws RuntimeException until a team has been stored.
        if (SessionConfig.getApiUser() == null) {
            throw new RuntimeException("Cybertonica SDK not started!");
        }
        return SessionConfig.getApiUser();
    }

    /**
     * @param key   property name
     * @param value property value
     * @return class instance to be able to chain method calls
     * @throws InvalidConfigurationException if value is null
     */
    public Cybertonica setProperty(ConfigurationKey key, String value) throws InvalidConfigurationException {
        // The error message is built from key.toString(), so a null key with a null value throws
        // NullPointerException instead.
        if (value == null) {
            throw new InvalidConfigurationException(key.toString(), null);
        }
        SessionConfig.setConfigValue(key, value);
        return this;
    }

    /**
     * @param proxyBaseUrl SDK validator proxy
     * @return class instance to be able to chain method calls
     * @throws InvalidConfigurationException if value is null
     */
    public Cybertonica setProxyUrl(String proxyBaseUrl) {
        if (proxyBaseUrl == null) {
            throw new InvalidConfigurationException("proxyUrl", null);
        }
        SessionConfig.setConfigValue(ConfigurationKey.SERVER_BASE_URL, proxyBaseUrl);
        return this;
    }

    /**
     * @param key name of data group as listed in Type enum
     * @return class instance to be able to chain method calls
     */
    public Cybertonica disableDataGathering(Type key) {
        // INSTALLED_APPS can only be disabled in a build that contains InstalledAppsInfo.
        // Otherwise this throws and records nothing.
        if (key == Type.INSTALLED_APPS) {
            try {
                Class.forName("ru.cydatia.sdk.InstalledAppsInfo");
            } catch (ClassNotFoundException e) {
                throw new CybertonicaInitializationException("This version of Cybertonica SDK doesn't support INSTALLED_APPS feature, please use another build.");
            }
        }
        SessionConfig.disableType(key);
        return this;
    }

    /**
     * @param callback execution result interface
     */
    public void getCaptchaV2(@NonNull BitmapCallback callback) {
        // Kind 0 of C runs the v2 fetch, and getCaptcha's kind 1 runs the v1 fetch. Both are
        // queued through a.a, and results arrive only through the callback.
        a.post(new C(this, callback, 0));
    }

    /**
     * @param callback execution result interface
     */
    public void getCaptcha(@NonNull BitmapCallback callback) {
        a.post(new C(this, callback, 1));
    }

    /**
     * Fetches a v1 captcha and posts the outcome through a.b. If response.d() is true, the
     * callback gets response.c() as an int (A kind 3). Otherwise it gets response.b() and
     * response.a() (kind 0). Any exception reaches callback.a(exc).
     */
    private void a(BitmapCallback callback) {
        try {
            CaptchaResponse response = FingerprintClient.requestCaptcha("v1");

            if (response.isThrottled()) {
                a.postToMain(new A(callback, response, 3));
            } else {
                a.postToMain(new A(callback, response, 0));
            }
        } catch (Exception exc) {
            a.postToMain(new B(callback, exc, 0));
        }
    }

    private static void b(BitmapCallback callback, CaptchaResponse response) {
        callback.onImageLoaded(response.getCaptchaId(), response.getBitmap());
    }

    private static void c(BitmapCallback callback, CaptchaResponse response) {
        callback.onProgress(response.getDelaySec().intValue());
    }

    /**
     * The static methods below only forward, letting the task classes A through D reach these
     * private helpers. The kind numbers in those classes must stay in step with them.
     */
    public static void e(Cybertonica cybertonica, BitmapCallback callback) {
        cybertonica.a(callback);
    }

    public static void k(BitmapCallback callback, Exception exc) {
        b(callback, exc);
    }

    private static void a(BitmapCallback callback, Exception exc) {
        callback.onError(exc);
    }

    private static void b(BitmapCallback callback, Exception exc) {
        callback.onError(exc);
    }

    public static void o(BitmapCallback callback, CaptchaResponse response) {
        b(callback, response);
    }

    public static void g(BitmapCallback callback, CaptchaResponse response) {
        c(callback, response);
    }

    private static void d(BitmapCallback callback, CaptchaResponse response) {
        callback.onImageLoaded(response.getCaptchaId(), response.getBitmap());
    }

    public static void p(BitmapCallback callback, CaptchaResponse response) {
        d(callback, response);
    }

    public static void h(Cybertonica cybertonica, BitmapCallback callback) {
        cybertonica.b(callback);
    }

    public static void n(BitmapCallback callback, Exception exc) {
        a(callback, exc);
    }

    public static void j(BitmapCallback callback, CaptchaResponse response) {
        a(callback, response);
    }

    private static void a(BitmapCallback callback, CaptchaResponse response) {
        callback.onProgress(response.getDelaySec().intValue());
    }

    /**
     * Same as the v1 fetch, but for v2 with the branches swapped in A. When d() is true it uses
     * kind 1 and passes c() as an int, otherwise it uses kind 2 and passes b() and a(). Failures
     * use B kind 1.
     */
    private void b(BitmapCallback callback) {
        try {
            CaptchaResponse response = FingerprintClient.requestCaptcha("v2");

            if (response.isThrottled()) {
                a.postToMain(new A(callback, response, 1));
            } else {
                a.postToMain(new A(callback, response, 2));
            }
        } catch (Exception exc) {
            a.postToMain(new B(callback, exc, 1));
        }
    }

    public static void c(StringCallback callback, String result) {
        a(callback, result);
    }

    public static void f(StringCallback callback, String result) {
        b(callback, result);
    }

    /**
     * Checks a string answer. The result is posted with r kind 1, and an exception with D kind 1,
     * which ends in callback.a(exc).
     */
    private void a(String bitmapId, String answer, StringCallback callback) {
        try {
            String result = FingerprintClient.verifyCaptcha(bitmapId, answer);
            a.postToMain(new CybertonicaTask(callback, result, 1));
        } catch (Exception exc) {
            a.postToMain(new D(callback, exc, 1));
        }
    }

    public static void m(StringCallback callback, Exception exc) {
        a(callback, exc);
    }

    private static void a(StringCallback callback, Exception exc) {
        callback.onError(exc);
    }

    private static void b(StringCallback callback, Exception exc) {
        callback.onError(exc);
    }

    public static void i(StringCallback callback, Exception exc) {
        b(callback, exc);
    }

    /**
     * Checks a list of point answers. The result is posted with r kind 0, and an exception with D
     * kind 0.
     */
    private void a(String bitmapId, Collection<android.util.Pair<Integer, Integer>> answers, StringCallback callback) {
        try {
            String result = FingerprintClient.verifyClickCaptcha(bitmapId, answers);
            a.postToMain(new CybertonicaTask(callback, result, 0));
        } catch (Exception exc) {
            a.postToMain(new D(callback, exc, 0));
        }
    }

    private static void a(StringCallback callback, String result) {
        callback.onSuccess(result);
    }

    public static void l(Cybertonica cybertonica, String bitmapId, String answer, StringCallback callback) {
        cybertonica.a(bitmapId, answer, callback);
    }

    private static void b(StringCallback callback, String result) {
        callback.onSuccess(result);
    }

    public static void d(Cybertonica cybertonica, String bitmapId, Collection<android.util.Pair<Integer, Integer>> answers, StringCallback callback) {
        cybertonica.a(bitmapId, answers, callback);
    }

    public void verifyCaptcha(@NonNull String bitmapId, @NonNull String answer, @NonNull StringCallback callback) {
        a.post(new com.google.android.datatransport.runtime.scheduling.a(12, this, bitmapId, answer, callback));
    }

    public void verifyCaptchaV2(@NonNull String bitmapId, @NonNull Collection<android.util.Pair<Integer, Integer>> answers, @NonNull StringCallback callback) {
        a.post(new com.google.android.datatransport.runtime.scheduling.a(11, this, bitmapId, answers, callback));
    }

    public void verifyCaptchaV2(@NonNull String bitmapId, @NonNull List<kotlin.Pair<Integer, Integer>> answers, @NonNull StringCallback callback) {
        // Copies each kotlin.Pair into an android.util.Pair, keeping order, and then delegates. An
        // empty list is passed on as an empty collection.
        ArrayList<android.util.Pair<Integer, Integer>> list = new ArrayList<>();

        for (kotlin.Pair<Integer, Integer> p : answers) {
            list.add(android.util.Pair.create(p.component1(), p.component2()));
        }

        this.verifyCaptchaV2(bitmapId, list, callback);
    }

    public void resume() {
        a.resume();
    }

    public void pause() {
        a.pause();
    }

    public Cybertonica setEventId(String eventChannel, String eventId) {
        // The error names channel and extid refer to eventChannel and eventId.
        if (eventChannel == null) {
            throw new InvalidConfigurationException("channel", null);
        }

        if (eventId == null) {
            throw new InvalidConfigurationException("extid", null);
        }

        SessionConfig.setEventId(new EventChannel(eventChannel, eventId));
        return this;
    }

    @Nullable
    public String getLatestEncryptedAlerts() {
        return a.getSessionId();
    }

    public String getProperty(ConfigurationKey key) {
        return SessionConfig.getConfigValue(key);
    }

    public boolean forceSendFingerprint() {
        // A send is requested only when the SDK is started and a.g() holds. The return value
        // reports whether that happened.
        if (isStarted() && a.isReady()) {
            a.sendAsync(CollectionType.FINGERPRINT);
            return true;
        }

        return false;
    }

    public boolean forceSendTracking() {
        if (isStarted() && a.isReady()) {
            a.sendAsync(CollectionType.TRACKING);
            return true;
        }

        return false;
    }

    public boolean isPaused() {
        return a.isPaused();
    }

    @NonNull
    public String getSdkVersion() {
        return "4.11.5-ts";
    }

}
