/*
 * Counts screenshots and reports call and device-integrity signals in tracking data. A
 * ContentObserver on the main looper watches external images while the app is visible in the
 * foreground. Each changed URI is resolved to a file path, and a path that looks like a screenshot
 * increments an atomic counter and requests a tracking send. collectTrackingData reads and resets
 * that counter, adds flags from the current audio mode and appends SecurityChecks results.
 */
package ru.cydatia.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

class ScreenshotSignals extends DataCollector {
    private final ContentObserver observer;
    /**
     * Written by the main-thread observer and read on the collection thread, hence atomic; reset
     * on every tracking collect.
     */
    private final AtomicInteger screenshotCount = new AtomicInteger(0);

    public ScreenshotSignals(@NonNull Context context) {
        super(Cybertonica.Type.SIGNALS, context);
        // The observer's callbacks run on the main looper; only onAppStateChanged registers or
        // removes it.
        this.observer = new ContentObserver(new Handler(Looper.getMainLooper())) {

            @Override
            public void onChange(boolean selfChange, @Nullable Uri uri) {
                super.onChange(selfChange, uri);
                onMediaChanged(ScreenshotSignals.this, uri);
            }
        };
    }

    @Override
    public void onAppStateChanged(@NonNull CurrentActivityTracker.AppState state) {
        super.onAppStateChanged(state);
        if (state == CurrentActivityTracker.AppState.FOREGROUND_VISIBLE) {
            // Registered with descendants included, so a change to any image beneath the external
            // images URI is reported.
            getContext().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
        }
        if (state == CurrentActivityTracker.AppState.BACKGROUND) {
            getContext().getContentResolver().unregisterContentObserver(observer);
        }
    }

    @Override
    @Nullable
    public JSONObject collectTrackingData() throws JSONException {
        JSONObject data = new JSONObject();
        // getAndSet(0) reads and clears in one step, so a screenshot counted during collection
        // goes into the next payload instead of being lost.
        data.put("screenshot", screenshotCount.getAndSet(0));
        AudioManager audioMgr = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        int audioMode = audioMgr.getMode();
        // Communication-redirect mode exists only from API R, hence the version test; it and
        // in-communication mode both set app_call, while an ordinary call sets phone_call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && audioMode == AudioManager.MODE_COMMUNICATION_REDIRECT) {
            data.put("app_call", 1);
        }
        if (audioMode == AudioManager.MODE_IN_COMMUNICATION) {
            data.put("app_call", 1);
        }
        if (audioMode == AudioManager.MODE_IN_CALL) {
            data.put("phone_call", 1);
        }
        // The checks run fresh on every collect; a failure here only loses devTools and
        // isAdbActive, not the screenshot and call fields.
        try {
            SecurityChecks checks = new SecurityChecks(getContext());
            data.put("devTools", checks.collectIndicators());
            data.put("isAdbActive", checks.isAdbEnabled());
        } catch (Exception exception) {
            Logger.logException("Cannot check dev tools", exception);
        }
        return data;
    }

    @Nullable
    private String getScreenshotDirName() {
        // Below API Q this returns null, so only the "screenshot" substring test applies there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }
        return Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_SCREENSHOTS).getName();
    }

    @SuppressLint("Range")
    @Nullable
    private String getScreenshotPath(Uri uri) {
        try {
            String[] projection = {MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.DATA};
            // Any failure, including a null cursor or an empty result, ends in the catch and
            // returns null, so that URI is ignored.
            try (Cursor c = getContext().getContentResolver().query(uri, projection, null, null, null)) {
                c.moveToFirst();
                return c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            }
        } catch (Exception e) {
            return null;
        }
    }

    private void onScreenshotUri(@Nullable Uri uri) {
        if (uri != null) {
            try {
                String screenshotDirName = getScreenshotDirName();
                String screenShotPath = getScreenshotPath(uri);
                // "screenshot" matches in any case. Each hit triggers an immediate tracking send.
                if (screenShotPath != null && (screenShotPath.toLowerCase(Locale.ROOT).contains("screenshot") || screenshotDirName != null && screenShotPath.contains(screenshotDirName))) {
                    screenshotCount.incrementAndGet();
                    CybertonicaManager.getInstance().sendAsync(CollectionType.TRACKING);
                }
            } catch (Exception ignored) {
            }
        }
    }

    private static void onMediaChanged(ScreenshotSignals signals, Uri uri) {
        signals.onScreenshotUri(uri);
    }
}
