package ru.cydatia.sdk;

/**
 * The event an app reports the session under: its channel and its external id.
 */
class EventChannel {
    public final String channel;
    public final String extId;

    public EventChannel(String channel, String extId) {
        this.channel = channel;
        this.extId = extId;
    }

    public String getValue() {
        return channel;
    }
}
