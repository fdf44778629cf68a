package ru.rustore.sdk.pushclient.m;

/**
 * Only named by the fragments here; nothing of it is used.
 */
public final class k {
}
