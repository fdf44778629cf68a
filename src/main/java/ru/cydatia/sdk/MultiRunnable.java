/*
 * Runnable whose kind picks the job: 0 resets the CircuitBreaker given as target, 1 runs
 * ConfigLoader.preload with a Context target, and any other kind passes a JSONObject target to
 * FingerprintClient.sendFingerprintAsync; a target of the wrong type fails its cast.
 */
package ru.cydatia.sdk;

import android.content.Context;

import org.json.JSONObject;

public final class MultiRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public MultiRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CircuitBreaker.reset((CircuitBreaker) this.target);
                break;
            case 1:
                ConfigLoader.preload((Context) this.target);
                break;
            default:
                FingerprintClient.sendFingerprintAsync((JSONObject) this.target);
                break;
        }
    }
}
