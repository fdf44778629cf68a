/*
 * Drives the SDK against a local ScoringServer under Robolectric to check what activity tracking
 * records. The first test starts the SDK and waits for its fingerprint upload. It then takes an
 * activity through resume, a tap, pause and stop, checking each tracking upload. Finally it checks
 * that disabling touch gathering leaves a new activity's content unwrapped. The second test checks
 * that pausing removes the watchers entry SessionInfoProvider adds on resume.
 */
package ru.cydatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import scoringserver.ScoringServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackingTest {

    /**
     * Returns the first child of the content frame: the view given to setContentView, or the view
     * the SDK put in its place.
     */
    private static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void touchesKeyboardAndBackgroundReachTracking() throws Exception {
        try (ScoringServer server = new ScoringServer(Collections.emptyMap())) {
            Cybertonica sdk = Cybertonica.getInstance();
            sdk.setApplicationContext(RuntimeEnvironment.getApplication());
            sdk.start("team", server.getUrl());
            // Blocks until the server holds the first fingerprint, so the SDK is running before
            // any activity is built.
            TestSupport.await(() -> !server.received(ScoringServer.FINGERPRINT).isEmpty());

            ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
            controller.get().setContentView(new TextView(controller.get()));
            // Once resumed, the content's first child is a ViewGroup holding the TextView, with
            // the touch layer at index 1, as asserted next.
            Activity activity = controller.start().resume().visible().get();
            View layer = ((ViewGroup) content(activity)).getChildAt(1);
            assertTrue(layer instanceof TouchListenerView);
            // A layer with zero width would not contain the touch point (100, 200), so touches are
            // dispatched only after layout gives it a width.
            TestSupport.await(() -> layer.getWidth() > 0);

            long now = SystemClock.uptimeMillis();
            // Down at (100, 200) and up at (107, 208), with the same time stamp; element 1 of the
            // first up entry later reads back 107, the x that was sent.
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 107, 208, 0));
            // Waits for the first tracking upload, which carries the tap.
            TestSupport.await(() -> !server.received(ScoringServer.TRACKING).isEmpty());
            JSONObject tracking = server.received(ScoringServer.TRACKING).get(0);
            assertEquals(1, tracking.getJSONObject("touch_event").getJSONArray("down").length());
            assertEquals(107, tracking.getJSONObject("touch_event").getJSONArray("up").getJSONArray(0).getInt(1));
            // resumed: the detector has recorded a height on each layout pass
            assertTrue(tracking.getJSONArray("keyboard").length() > 0);
            // appState reflects the activity's state when this upload was built; the background
            // value appears only in the later one.
            assertEquals("foreground_visible", tracking.getString("appState"));

            // paused and stopped: no more heights, and going to the background sends tracking
            controller.pause();
            // Forces a layout pass while paused, so the empty keyboard array below shows that this
            // pass recorded nothing.
            content(activity).getViewTreeObserver().dispatchOnGlobalLayout();
            controller.stop();
            // The second upload starts from zero: the tap's down entry from the first upload is
            // not sent again.
            TestSupport.await(() -> server.received(ScoringServer.TRACKING).size() == 2);
            JSONObject background = server.received(ScoringServer.TRACKING).get(1);
            assertEquals("background", background.getString("appState"));
            assertEquals(0, background.getJSONArray("keyboard").length());
            assertEquals(0, background.getJSONObject("touch_event").getJSONArray("down").length());

            // With touch gathering disabled, setActivityContext leaves the TextView as the
            // content's first child instead of wrapping it in a FrameLayout.
            sdk.disableDataGathering(Cybertonica.Type.TOUCH_EVENT);
            Activity untouched = Robolectric.buildActivity(Activity.class).create().get();
            untouched.setContentView(new TextView(untouched));
            sdk.setActivityContext(untouched);
            assertFalse(content(untouched) instanceof FrameLayout);
        }
    }

    @Test
    public void pausedActivitiesKeepNoKeyboardDetector() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SessionInfoProvider provider = new SessionInfoProvider(activity.getApplication());
        provider.onResume(activity);
        provider.onPause(activity);
        // Reads the private watchers map by reflection; the entry added on resume must be gone
        // after pause.
        assertTrue(((Map<?, ?>) ReflectionHelpers.getField(provider, "watchers")).isEmpty());
    }
}
