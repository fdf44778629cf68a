/*
 * Converts MotionEvents into compact touch samples holding a time, an integer position and a down,
 * move or up label. fromMotionEvent is the only way to build one and returns null for actions it
 * does not label; toJson yields the three numeric fields as an array, while the label is read
 * separately through getAction.
 */
package ru.cydatia.sdk;

import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.jetbrains.annotations.Contract;
import org.json.JSONArray;

class TouchEvent {
    @Nullable
    public static TouchEvent fromMotionEvent(@NonNull MotionEvent event) {
        String actionName = actionName(event.getAction());
        // Actions outside the four handled cases produce no sample.
        if (actionName == null) {
            return null;
        }

        return new TouchEvent(
            System.currentTimeMillis(),
            (int) event.getX(),
            (int) event.getY(),
            actionName
        );
    }

    @Nullable
    @Contract(pure = true)
    private static String actionName(int touchAction) {
        switch (touchAction) {
            case MotionEvent.ACTION_DOWN:
                return "down";
            case MotionEvent.ACTION_MOVE:
                return "move";
            // A cancelled gesture is labelled like a lift, so it ends the same way as ACTION_UP.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                return "up";
            default:
                return null;
        }
    }

    private final long timestampMs;
    private final int posX;
    private final int posY;
    private final String action;

    private TouchEvent(long timestampMs, int posX, int posY, String action) {
        this.timestampMs = timestampMs;
        this.posX = posX;
        this.posY = posY;
        this.action = action;
    }

    public JSONArray toJson() {
        // The array order is time, x, y; the action label is not included.
        return new JSONArray()
            .put(timestampMs)
            .put(posX)
            .put(posY);
    }

    public String getAction() {
        return action;
    }
}
