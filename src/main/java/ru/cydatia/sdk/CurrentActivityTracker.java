package ru.cydatia.sdk;

import androidx.annotation.Nullable;

class CurrentActivityTracker {
    public enum AppState {
        FOREGROUND_VISIBLE, // Application in foreground with visible Activity
        BACKGROUND          // Application in background (no visible Activities)
    }

    /**
     * Null until setCurrent is first called.
     */
    private static AppState current;

    public static void setCurrent(AppState current) {
        CurrentActivityTracker.current = current;
    }

    @Nullable
    public static AppState getCurrent() {
        return current;
    }
}
