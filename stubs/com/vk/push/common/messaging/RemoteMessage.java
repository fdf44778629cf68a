package com.vk.push.common.messaging;

/**
 * Stand-in for the push library's message (not served here): its id.
 */
public class RemoteMessage {
    private final String messageId;

    public RemoteMessage(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }
}
