package ru.cydatia.sdk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.rustore.sdk.scoring.R;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {

    @Test
    public void layoutInflatesTouchListenerView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = activity.getLayoutInflater().inflate(R.layout.touch_listener_layout_ts, new FrameLayout(activity), false);
        assertTrue(view instanceof TouchListenerView);
    }
}
