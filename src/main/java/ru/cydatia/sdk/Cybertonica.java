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
 * Singleton entry point. The one instance is created eagerly, and its field keeps the value
 * CybertonicaManager.getInstance() returned at construction.
 */
public class Cybertonica {
    private final CybertonicaManager manager;
    private static final Cybertonica INSTANCE = new Cybertonica();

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
        this.manager = CybertonicaManager.getInstance();
    }

    /**
     * @return methods entry point
     */
    @NonNull
    public static Cybertonica getInstance() {
        return INSTANCE;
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

        // The StepTimer calls bracket manager.start(team) under the label start. If it throws, the
        // closing call is skipped.
        StepTimer.getInstance().startStep("start");

        manager.start(team);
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
        manager.setListener(listener);
        return this;
    }

    /**
     * Checks if this sdk's manager is started or not
     *
     * @return whether library is started or not
     */
    public boolean isStarted() {
        return manager.isStarted();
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
        // Throws RuntimeException while SessionConfig.getApplicationId() is still null, instead of
        // returning null.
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
        // Kind 0 of CaptchaFetchTask runs the v2 fetch, and getCaptcha's kind 1 runs the v1 fetch.
        // Both are queued through manager.post, and results arrive only through the callback.
        manager.post(new CaptchaFetchTask(this, callback, 0));
    }

    /**
     * @param callback execution result interface
     */
    public void getCaptcha(@NonNull BitmapCallback callback) {
        manager.post(new CaptchaFetchTask(this, callback, 1));
    }

    /**
     * Fetches a v1 captcha and posts the outcome through manager.postToMain. If
     * response.isThrottled(), the callback gets response.getDelaySec() as an int
     * (CaptchaResultTask kind 3). Otherwise it gets response.getCaptchaId() and
     * response.getBitmap() (kind 0). Any exception reaches callback.onError(exc).
     */
    private void fetchCaptcha(BitmapCallback callback) {
        try {
            CaptchaResponse response = FingerprintClient.requestCaptcha("v1");

            if (response.isThrottled()) {
                manager.postToMain(new CaptchaResultTask(callback, response, 3));
            } else {
                manager.postToMain(new CaptchaResultTask(callback, response, 0));
            }
        } catch (Exception exc) {
            manager.postToMain(new CaptchaErrorTask(callback, exc, 0));
        }
    }

    private static void deliverCaptcha(BitmapCallback callback, CaptchaResponse response) {
        callback.onImageLoaded(response.getCaptchaId(), response.getBitmap());
    }

    private static void deliverDelayV2(BitmapCallback callback, CaptchaResponse response) {
        callback.onProgress(response.getDelaySec().intValue());
    }

    /**
     * The public static methods below only forward, letting the task classes reach these private
     * helpers. The kind numbers in those classes must stay in step with them.
     */
    public static void runFetchCaptcha(Cybertonica cybertonica, BitmapCallback callback) {
        cybertonica.fetchCaptcha(callback);
    }

    public static void showErrorV2(BitmapCallback callback, Exception exc) {
        deliverErrorV2(callback, exc);
    }

    private static void deliverError(BitmapCallback callback, Exception exc) {
        callback.onError(exc);
    }

    private static void deliverErrorV2(BitmapCallback callback, Exception exc) {
        callback.onError(exc);
    }

    public static void showCaptcha(BitmapCallback callback, CaptchaResponse response) {
        deliverCaptcha(callback, response);
    }

    public static void showDelayV2(BitmapCallback callback, CaptchaResponse response) {
        deliverDelayV2(callback, response);
    }

    private static void deliverCaptchaV2(BitmapCallback callback, CaptchaResponse response) {
        callback.onImageLoaded(response.getCaptchaId(), response.getBitmap());
    }

    public static void showCaptchaV2(BitmapCallback callback, CaptchaResponse response) {
        deliverCaptchaV2(callback, response);
    }

    public static void runFetchCaptchaV2(Cybertonica cybertonica, BitmapCallback callback) {
        cybertonica.fetchCaptchaV2(callback);
    }

    public static void showError(BitmapCallback callback, Exception exc) {
        deliverError(callback, exc);
    }

    public static void showDelay(BitmapCallback callback, CaptchaResponse response) {
        deliverDelay(callback, response);
    }

    private static void deliverDelay(BitmapCallback callback, CaptchaResponse response) {
        callback.onProgress(response.getDelaySec().intValue());
    }

    /**
     * Same as the v1 fetch, but for v2 with the branches swapped in CaptchaResultTask. When
     * isThrottled() it uses kind 1 and passes getDelaySec() as an int, otherwise it uses kind 2 and
     * passes getCaptchaId() and getBitmap(). Failures use CaptchaErrorTask kind 1.
     */
    private void fetchCaptchaV2(BitmapCallback callback) {
        try {
            CaptchaResponse response = FingerprintClient.requestCaptcha("v2");

            if (response.isThrottled()) {
                manager.postToMain(new CaptchaResultTask(callback, response, 1));
            } else {
                manager.postToMain(new CaptchaResultTask(callback, response, 2));
            }
        } catch (Exception exc) {
            manager.postToMain(new CaptchaErrorTask(callback, exc, 1));
        }
    }

    public static void showVerifyV2Result(StringCallback callback, String result) {
        deliverVerifyV2Result(callback, result);
    }

    public static void showVerifyResult(StringCallback callback, String result) {
        deliverVerifyResult(callback, result);
    }

    /**
     * Checks a string answer. The result is posted with CybertonicaTask kind 1, and an exception
     * with VerifyErrorTask kind 1, which ends in callback.onError(exc).
     */
    private void verify(String bitmapId, String answer, StringCallback callback) {
        try {
            String result = FingerprintClient.verifyCaptcha(bitmapId, answer);
            manager.postToMain(new CybertonicaTask(callback, result, 1));
        } catch (Exception exc) {
            manager.postToMain(new VerifyErrorTask(callback, exc, 1));
        }
    }

    public static void showVerifyError(StringCallback callback, Exception exc) {
        deliverVerifyError(callback, exc);
    }

    private static void deliverVerifyError(StringCallback callback, Exception exc) {
        callback.onError(exc);
    }

    private static void deliverVerifyV2Error(StringCallback callback, Exception exc) {
        callback.onError(exc);
    }

    public static void showVerifyV2Error(StringCallback callback, Exception exc) {
        deliverVerifyV2Error(callback, exc);
    }

    /**
     * Checks a list of point answers. The result is posted with CybertonicaTask kind 0, and an
     * exception with VerifyErrorTask kind 0.
     */
    private void verifyV2(String bitmapId, Collection<android.util.Pair<Integer, Integer>> answers, StringCallback callback) {
        try {
            String result = FingerprintClient.verifyClickCaptcha(bitmapId, answers);
            manager.postToMain(new CybertonicaTask(callback, result, 0));
        } catch (Exception exc) {
            manager.postToMain(new VerifyErrorTask(callback, exc, 0));
        }
    }

    private static void deliverVerifyV2Result(StringCallback callback, String result) {
        callback.onSuccess(result);
    }

    public static void runVerify(Cybertonica cybertonica, String bitmapId, String answer, StringCallback callback) {
        cybertonica.verify(bitmapId, answer, callback);
    }

    private static void deliverVerifyResult(StringCallback callback, String result) {
        callback.onSuccess(result);
    }

    public static void runVerifyV2(Cybertonica cybertonica, String bitmapId, Collection<android.util.Pair<Integer, Integer>> answers, StringCallback callback) {
        cybertonica.verifyV2(bitmapId, answers, callback);
    }

    public void verifyCaptcha(@NonNull String bitmapId, @NonNull String answer, @NonNull StringCallback callback) {
        manager.post(new VerifyTask(12, this, bitmapId, answer, callback));
    }

    public void verifyCaptchaV2(@NonNull String bitmapId, @NonNull Collection<android.util.Pair<Integer, Integer>> answers, @NonNull StringCallback callback) {
        manager.post(new VerifyTask(11, this, bitmapId, answers, callback));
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
        manager.resume();
    }

    public void pause() {
        manager.pause();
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
        return manager.getEncryptedAlerts();
    }

    public String getProperty(ConfigurationKey key) {
        return SessionConfig.getConfigValue(key);
    }

    public boolean forceSendFingerprint() {
        // A send is requested only when the SDK is started and manager.isReady() holds. The return
        // value reports whether that happened.
        if (isStarted() && manager.isReady()) {
            manager.sendAsync(CollectionType.FINGERPRINT);
            return true;
        }

        return false;
    }

    public boolean forceSendTracking() {
        if (isStarted() && manager.isReady()) {
            manager.sendAsync(CollectionType.TRACKING);
            return true;
        }

        return false;
    }

    public boolean isPaused() {
        return manager.isPaused();
    }

    @NonNull
    public String getSdkVersion() {
        return "4.11.5-ts";
    }

}
