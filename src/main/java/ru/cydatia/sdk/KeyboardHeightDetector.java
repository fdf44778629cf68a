/*
 * Estimates the on-screen keyboard height for one activity by listening to global layout passes of
 * its content view. Each pass compares the root view height with the visible window frame. The
 * difference is passed to KeyboardHeightCallback when it exceeds a density-based threshold, and 0
 * otherwise. The activity is held through a weak reference, so this detector does not keep it
 * alive.
 */
package ru.cydatia.sdk;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import org.json.JSONException;

class KeyboardHeightDetector implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Reused on every layout pass instead of allocating a new Rect each time.
     */
    private final Rect visibleFrame = new Rect();
    private final WeakReference<Activity> activityRef;
    private final KeyboardHeightCallback callback;

    private static float getDensityScale(@NonNull Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Threshold in pixels: densityDpi divided by the default 160 dpi, times 100. For example,
        // 480 dpi gives 3.0 * 100 = 300.
        return metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * 100;
    }

    @Nullable
    private View getContentView() {
        if (activityRef.get() == null) {
            return null;
        }
        // The first child of the system content container is the view whose tree observer is used.
        ViewGroup container = activityRef.get().findViewById(android.R.id.content);
        return container.getChildAt(0);
    }

    public KeyboardHeightDetector(Activity activity, KeyboardHeightCallback callback) {
        this.activityRef = new WeakReference<>(activity);
        this.callback = callback;
    }

    public void startListening() {
        if (getContentView() == null) {
            return;
        }
        getContentView().getViewTreeObserver().addOnGlobalLayoutListener(this);

    }

    public void stopListening() {
        if (getContentView() == null) {
            return;
        }
        getContentView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        try {
            if (activityRef.get() == null) {
                stopListening();
            }
            View contentView = getContentView();
            if (contentView == null) {
                return;
            }
            int keyboardHeight = 0;
            contentView.getWindowVisibleDisplayFrame(visibleFrame);
            int screenHeight = contentView.getRootView().getHeight();
            int diff = screenHeight - visibleFrame.height();
            // A difference at or below the threshold, for example 200 px against 300, is reported
            // as 0, meaning no keyboard.
            if (diff > Math.round(getDensityScale(activityRef.get()))) {
                keyboardHeight = diff;
            }
            callback.onHeightChanged(keyboardHeight);
        } catch (Exception ignored) {
        }
    }

    public interface KeyboardHeightCallback {

        void onHeightChanged(int height) throws JSONException;

    }

}
