package ru.cydatia.sdk;

import android.content.Context;

import org.json.JSONObject;

public final class MultiRunnable implements Runnable {
    public final int a;
    public final Object b;

    public MultiRunnable(int kind, Object target) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 0:
                CircuitBreaker.reset((CircuitBreaker) this.b);
                break;
            case 1:
                ConfigLoader.preload((Context) this.b);
                break;
            default:
                FingerprintClient.sendFingerprintAsync((JSONObject) this.b);
                break;
        }
    }
}
