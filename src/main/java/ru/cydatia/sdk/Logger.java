/*
 * Sends SDK diagnostics to logcat under one tag or queues them for the server. logException and
 * reportError count each error and hand the message and throwable to the manager's post method
 * inside a kind-0 DispatchRunnable. logToServer builds a full log-event JSON and submits a kind-1
 * DispatchRunnable to TaskRunner. sendLogEventTo performs a direct post and logs its own failures
 * instead of throwing.
 */
package ru.cydatia.sdk;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;

import org.json.JSONObject;

/**
 * Logs to logcat under one tag. Forwards errors to the server's log-event endpoint.
 */
class Logger {
    private static final String TAG = "Cybertonica";

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void sendLogEventTo(URL url, JSONObject body) {
        postLogEvent(url, body);
    }

    /**
     * Always counts, logs to logcat and reports to the server, whatever the debug setting.
     */
    public static void reportError(String message, Throwable err) {
        ErrorCounter.getInstance().incrementErrorCount();
        Log.e(TAG, message, err);
        reportToServer(message, err);
    }

    public static void logDebug(String message) {
        // Debug messages are dropped entirely unless debug mode is on.
        if (SessionConfig.isDebugEnabled()) {
            Log.i(TAG, message);
        }
    }

    private static void sendLogEvent(String message, Throwable tr) {
        try {
            // The full stack trace is appended to the message. tid and sessionId both carry the
            // session id, and apiuser and team both carry the API user.
            String logMessage = message + ": " + stackTraceToString(tr);
            JSONObject body = new JSONObject()
                    .put("tid", SessionConfig.getSessionId())
                    .put("sessionId", SessionConfig.getSessionId())
                    .put("applicationId", SessionConfig.getApplicationId())
                    .put("t", System.currentTimeMillis())
                    .put("apiuser", SessionConfig.getApiUser())
                    .put("team", SessionConfig.getApiUser())
                    .put("platform", "android")
                    .put("version", "4.11.5-ts")
                    .put("data", logMessage);
            URL url = UrlBuilder.buildUrl(SessionConfig.getConfigValue(ConfigurationKey.SERVER_LOGEVENT_SUFFIX));
            DispatchRunnable task = new DispatchRunnable(1, url, body);
            // The post itself happens on TaskRunner, not on the caller's thread. A failure while
            // building the body or URL is only logged.
            TaskRunner.submit(task);
        } catch (Exception ex) {
            Log.e(TAG, "Cannot send Logevent", ex);
        }
    }

    private static void postLogEvent(URL url, JSONObject body) {
        try {
            HttpTransport.post(url, body.toString());
        } catch (Exception ex) {
            Log.e(TAG, "Cannot send Logevent", ex);
        }
    }

    @androidx.annotation.NonNull
    private static String stackTraceToString(@androidx.annotation.NonNull Throwable th) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The printStackTrace output, including any cause chain, is captured in memory and not
        // written to logcat.
        th.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Every call is counted. In debug mode it only logs to logcat; otherwise it only reports to
     * the server.
     */
    public static void logException(String message, Throwable err) {
        ErrorCounter.getInstance().incrementErrorCount();
        if (SessionConfig.isDebugEnabled()) {
            Log.e(TAG, message, err);
        } else {
            reportToServer(message, err);
        }
    }

    private static void reportToServer(String message, @androidx.annotation.NonNull Throwable err) {
        // This only queues the work. The message and throwable are handed to the manager's post
        // method for later dispatch.
        CybertonicaManager.getInstance().post(new DispatchRunnable(0, message, err));
    }

    public static void logToServer(String message, Throwable tr) {
        sendLogEvent(message, tr);
    }
}
