package ru.rustore.sdk.pushclient.A;

/**
 * Only named by the fragments here; nothing of it is used.
 */
public final class a {
}
