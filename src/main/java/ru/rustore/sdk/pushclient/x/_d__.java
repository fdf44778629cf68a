package ru.rustore.sdk.pushclient.x;

/**
 * Continuation type that only the signatures in a name; nothing of it is used.
 */
public final class _d__ {
}
