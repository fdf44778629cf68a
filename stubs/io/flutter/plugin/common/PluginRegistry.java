package io.flutter.plugin.common;

import android.content.Intent;

/**
 * Stand-in for the Flutter embedding (not served here): the new-intent listener type.
 */
public interface PluginRegistry {
    interface NewIntentListener {
        boolean onNewIntent(Intent intent);
    }
}
