package ru.rustore.sdk.pushclient.p;

/**
 * Only named by the fragments here; nothing of it is used.
 */
public final class a {
}
