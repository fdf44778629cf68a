/*
 * Buffers touch events and reports them in tracking payloads grouped by action. While attached it
 * is TouchListenerView's listener: each event becomes a TouchEvent in a bounded queue, and each up
 * event asks the manager for a tracking tick. collectTrackingData takes the buffered events and
 * splits them into down, move and up arrays.
 */
package ru.cydatia.sdk;

import android.content.Context;
import android.view.MotionEvent;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects touch events and attaches them to the tracking payload.
 */
class TouchCollector extends DataCollector {
    /**
     * Filled from onTouchEvent and read out on each tracking collect; its size limit comes from
     * BoundedQueue.
     */
    private final BoundedQueue<TouchEvent> touchBuffer = new BoundedQueue<>();

    public void onTouchEvent(@Nullable MotionEvent event) {
        if (event != null) {
            TouchEvent touchEvent = TouchEvent.fromMotionEvent(event);
            if (touchEvent != null) {
                touchBuffer.add(touchEvent);
                // onTrackTick still applies the minimum tracking interval, so rapid taps do not
                // each cause a send.
                if (touchEvent.getAction().equals("up")) {
                    CybertonicaManager.getInstance().onTrackTick();
                }
            }
        }
    }

    public TouchCollector(Context context) {
        super(Cybertonica.Type.TOUCH_EVENT, context);
    }

    @Override
    public void attach() {
        TouchListenerView.setTouchEventListener(this);
    }

    @Override
    public void detach() {
        TouchListenerView.clearTouchEventListener();
    }

    @Override
    public @Nullable JSONObject collectTrackingData() throws JSONException {
        ArrayList<TouchEvent> packet = touchBuffer.drainAll();
        JSONArray downEvents = new JSONArray();
        JSONArray moveEvents = new JSONArray();
        JSONArray upEvents = new JSONArray();
        // Actions other than down, move and up are not reported; all three arrays are always
        // present, empty when nothing matched.
        for (TouchEvent evt : packet) {
            String action = evt.getAction();
            if (action.equals("down")) {
                downEvents.put(evt.toJson());
            }
            if (action.equals("move")) {
                moveEvents.put(evt.toJson());
            }
            if (action.equals("up")) {
                upEvents.put(evt.toJson());
            }
        }
        JSONObject data = new JSONObject();
        data.put("down", downEvents);
        data.put("move", moveEvents);
        data.put("up", upEvents);
        return data;
    }
}
