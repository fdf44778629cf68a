/*
 * Layout that feeds touches to one static TouchCollector shared by all instances, then replays
 * each event on the first child of its FrameLayout parent so the view beneath still gets it.
 */
package ru.cydatia.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class TouchListenerView extends LinearLayout {

    @SuppressLint("StaticFieldLeak")
    private static TouchCollector touchCollector;

    public TouchListenerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public static void clearTouchEventListener() {
        TouchListenerView.touchCollector = null;
    }

    public static void setTouchEventListener(TouchCollector touchCollector) {
        TouchListenerView.touchCollector = touchCollector;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        // Copying the static field keeps the null check and the call on the same reference.
        TouchCollector collector = touchCollector;
        if (collector == null) return false;

        try {
            collector.onTouchEvent(ev);
            FrameLayout rootView = (FrameLayout) this.getParent();
            invalidate();
            // Pass the event on to the view underneath
            rootView.getChildAt(0).dispatchTouchEvent(ev);
            // Returning true keeps later events of the gesture arriving here; a parent that is not
            // a FrameLayout fails the cast after the collector has already seen the event.
            return true;
        } catch (Exception e) {
            Logger.logException("TouchListenerView: can't process event", e);
            return false;
        }
    }
}
