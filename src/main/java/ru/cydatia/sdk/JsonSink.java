/*
 * consume accepts a non-null JSON message and does nothing with it.
 */
package ru.cydatia.sdk;

import androidx.annotation.NonNull;

import org.json.JSONObject;

class JsonSink {
    public static void consume(@NonNull JSONObject message) {
    }
}
