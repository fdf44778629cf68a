package ru.rustore.sdk.pushclient.y;

/**
 * Only named by the fragments here; nothing of it is used.
 */
public final class a {
}
