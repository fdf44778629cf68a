package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Flutter engine's messenger (not served here): named channels within one
 * process. Messages and replies pass as the decoded values (lists, strings, numbers) rather than
 * as encoded bytes.
 */
public class BinaryMessenger {
    public interface BinaryReply {
        void reply(Object reply);
    }

    public interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();

    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Delivers a message to the channel's handler; with no handler the reply is null.
     */
    public void send(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            callback.reply(null);
        } else {
            handler.onMessage(message, callback);
        }
    }
}
