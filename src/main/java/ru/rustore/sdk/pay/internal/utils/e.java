package ru.rustore.sdk.pay.internal.utils;

import ru.rustore.sdk.reactive.core.Disposable;

/**
 * Completion handlers: once the work completes, with or without an error, its subscription ends.
 */
public final class e {
    private e() {
    }

    public static void a(Disposable disposable, Throwable throwable) {
        disposable.dispose();
    }

    public static void b(Disposable disposable, Throwable throwable) {
        disposable.dispose();
    }
}
