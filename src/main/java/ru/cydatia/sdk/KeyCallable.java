/*
 * Callable that returns SessionInfoProvider.getFingerprintHistory(), so the lookup can be
 * submitted to an executor.
 */
package ru.cydatia.sdk;

import java.util.concurrent.Callable;

public final class KeyCallable implements Callable {
    public KeyCallable() {
    }

    @Override
    public Object call() {
        return SessionInfoProvider.getFingerprintHistory();
    }
}
