/*
 * Tracks activity lifecycle callbacks to decide whether the app is in the foreground or
 * background, and places a transparent touch layer over each newly started activity's content. The
 * started and resumed counters feed updateAppState. That method writes a new state to
 * CurrentActivityTracker and notifies CybertonicaManager only when the state differs from the
 * current one. On the first start of an activity instance, keyed by its string form, the content
 * view is moved into a new FrameLayout, and an inflated touch view is added on top of it. One
 * shared instance holds the counters and the list of seen activities.
 */
package ru.cydatia.sdk;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import ru.rustore.sdk.scoring.R;

class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private static final ActivityTracker instance = new ActivityTracker();
    // Activities counted in onActivityStarted; onActivityStopped only decrements the count for these
    private final ArrayList<String> startedActivities = new ArrayList<>();
    /**
     * Class name of the activity most recently started; null until the first start is handled.
     */
    private String currentActivityName;
    /**
     * Goes up on every start; goes down on stop only for activities already recorded in
     * startedActivities.
     */
    private int startedCount = 0;
    /**
     * Paired with onActivityResumed and onActivityPaused, one step per callback.
     */
    private int resumedCount = 0;

    private ActivityTracker() {
    }

    public static ActivityTracker getInstance() {
        return instance;
    }

    private void updateAppState() {
        final CurrentActivityTracker.AppState current = CurrentActivityTracker.getCurrent();
        // Either counter above zero counts as visible. For example, startedCount 1 with
        // resumedCount 0 still gives FOREGROUND_VISIBLE; only both at zero gives BACKGROUND.
        final CurrentActivityTracker.AppState newState = (resumedCount > 0 || startedCount > 0)
                ? CurrentActivityTracker.AppState.FOREGROUND_VISIBLE
                : CurrentActivityTracker.AppState.BACKGROUND;
        // Comparing first means that callbacks yielding the same state, such as a resume right
        // after a start, send no second notification.
        if (current != newState) {
            CurrentActivityTracker.setCurrent(newState);
            CybertonicaManager.getInstance().onAppStateChanged(newState);
        }
    }

    @Override
    public void onActivityCreated(@NonNull final Activity activity, final Bundle bundle) {
    }

    @Override
    public void onActivityStarted(@NonNull final Activity activity) {

        try {
            currentActivityName = activity.getComponentName().getClassName();
            // Counted on every start, even a repeat start of a recorded activity, while the touch
            // layer below is added only once per instance.
            startedCount = startedCount + 1;
            updateAppState();
            CybertonicaManager.getInstance().onStart(activity);
            // The activity's string form is the key that records which instances already got the
            // touch layer and which may later decrement startedCount on stop.
            String hash = activity.toString();
            if (!startedActivities.contains(hash)) {
                startedActivities.add(hash);
                // The touch layer is inserted unless TOUCH_EVENT is disabled.
                if (!SessionConfig.getDisabledTypes().contains(Cybertonica.Type.TOUCH_EVENT)) {
                    FrameLayout root = activity.findViewById(android.R.id.content);
                    View contentView = root.getChildAt(0); // android.R.id.content view container by system

                    // If the touch layer was already installed, wrap the original content inside that container
                    if (contentView.getClass() == FrameLayout.class) {
                        FrameLayout wrapper = (FrameLayout) contentView;
                        View touchLayer = wrapper.getChildAt(1);
                        // The wrapper is reused only when it is exactly a FrameLayout and its
                        // second child's class name contains the touch view's name; then the new
                        // layer is built inside that wrapper instead of the system container.
                        if (touchLayer != null
                                && touchLayer.getClass().getName().contains(".sdk.TouchListenerView")) {
                            contentView = wrapper.getChildAt(0);
                            root = wrapper;
                        }
                    }

                    FrameLayout layout = new FrameLayout(activity);// subContainer
                    // Inflated with the new layout as parent for layout params but not attached,
                    // because attachToRoot is false; it is added explicitly after the content
                    // view.
                    LinearLayout touchSensor = (LinearLayout) activity.getLayoutInflater()
                            .inflate(R.layout.touch_listener_layout_ts, layout, false); // touchView

                    touchSensor.setBackgroundColor(Color.TRANSPARENT);
                    // MATCH_PARENT in both directions makes the transparent sensor cover the whole
                    // content area.
                    touchSensor.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT)
                    );

                    if (contentView != null) {
                        // A view can have only one parent, so the content view is detached before
                        // being added to the new container. Its position is reset to 0,0 so it
                        // starts at the container's top-left corner.
                        root.removeView(contentView);
                        contentView.setX(0);
                        contentView.setY(0);
                        layout.addView(contentView);
                        // Added after the content, so the sensor is drawn above it and sees
                        // touches first.
                        layout.addView(touchSensor);
                        // Index 0 makes the new container the first child of root, where the
                        // original content view sat.
                        root.addView(layout, 0);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and not rethrown, so the host activity's lifecycle goes on.
            Logger.logException("onActivityStarted", e);
        }
    }

    @Override
    public void onActivityResumed(@NonNull final Activity activity) {
        try {
            resumedCount = resumedCount + 1;
            updateAppState();
            CybertonicaManager.getInstance().onResume(activity);
        } catch (Exception e) {
            Logger.logException("onActivityResumed", e);
        }
    }

    @Override
    public void onActivityPaused(@NonNull final Activity activity) {
        try {
            resumedCount = resumedCount - 1;
            updateAppState();
            CybertonicaManager.getInstance().onPause(activity);
        } catch (Exception e) {
            Logger.logException("onActivityPaused", e);
        }
    }

    @Override
    public void onActivityStopped(@NonNull final Activity activity) {
        try {
            String hash = activity.toString();
            // The startedCount > 0 guard keeps this path from pushing the count below zero.
            if (startedCount > 0 && startedActivities.contains(hash)) {
                startedCount -= 1;
            }
            // Recomputed even when nothing was decremented; an unchanged state sends no
            // notification.
            updateAppState();
        } catch (Exception e) {
            Logger.logException("onActivityStopped", e);
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull final Activity activity,
                                            @NonNull final Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(@NonNull final Activity activity) {
    }

    public String getCurrentActivityName() {
        return currentActivityName;
    }

    /**
     * Runs the same code as the lifecycle callback, so a direct call also bumps startedCount and
     * may insert the touch layer.
     */
    public void notifyActivityStarted(@NonNull Activity activity) {
        onActivityStarted(activity);
    }
}
