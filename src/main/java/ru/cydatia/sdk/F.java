package ru.cydatia.sdk;

import android.content.Context;

import org.json.JSONObject;

public final class F implements Runnable {
    public final int a;
    public final Object b;

    public F(int kind, Object target) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 0:
                g.a((g) this.b);
                break;
            case 1:
                l0.c((Context) this.b);
                break;
            default:
                q0.e((JSONObject) this.b);
                break;
        }
    }
}
