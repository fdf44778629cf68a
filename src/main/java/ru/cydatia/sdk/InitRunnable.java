/*
 * Runnable whose only action is calling DeviceIdentifiers.initDrmId.
 */
package ru.cydatia.sdk;

public final class InitRunnable implements Runnable {
    public InitRunnable() {
    }

    @Override
    public void run() {
        DeviceIdentifiers.initDrmId();
    }
}
