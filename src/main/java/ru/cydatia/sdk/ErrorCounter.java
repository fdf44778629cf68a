/*
 * Eager singleton holding two counters that only go up; atomic increments keep counts from being
 * lost when several threads report at once, and nothing here resets them.
 */
package ru.cydatia.sdk;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide counts of logged errors and failed fingerprint sends.
 */
class ErrorCounter {
    /**
     * Created at class load, so getInstance never returns null.
     */
    private static final ErrorCounter instance = new ErrorCounter();
    private final AtomicInteger errorCount = new AtomicInteger();
    private final AtomicInteger fingerprintFailCount = new AtomicInteger();

    public static ErrorCounter getInstance() {
        return instance;
    }

    public void incrementErrorCount() {
        errorCount.incrementAndGet();
    }

    public int getErrorCount() {
        return errorCount.get();
    }

    public void incrementFingerprintFailCount() {
        fingerprintFailCount.incrementAndGet();
    }

    public int getFingerprintFailCount() {
        return fingerprintFailCount.get();
    }
}
