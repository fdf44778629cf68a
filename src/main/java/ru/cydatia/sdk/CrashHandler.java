/*
 * Uncaught-exception handler that hands every thread and throwable to
 * CybertonicaManager.dispatchUncaught.
 */
package ru.cydatia.sdk;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public CrashHandler() {
    }

    @Override
    public void uncaughtException(Thread thread, Throwable th) {
        CybertonicaManager.dispatchUncaught(thread, th);
    }
}
