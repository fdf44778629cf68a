package ru.rustore.sdk.pushclient.x;

/**
 * Continuation type named only in the signatures of pushclient.x.a; nothing of it is used.
 */
public final class _a______________ {
}
