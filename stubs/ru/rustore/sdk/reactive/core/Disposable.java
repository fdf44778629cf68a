package ru.rustore.sdk.reactive.core;

/**
 * Stand-in for the RuStore reactive library (not served here): a subscription that can be ended.
 */
public interface Disposable {
    void dispose();
}
