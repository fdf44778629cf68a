package ru.cydatia.sdk;

import android.telephony.TelephonyManager;

public final class G implements t.a {
    public final int a;
    public final h0 b;
    public final TelephonyManager c;

    public G(h0 collector, TelephonyManager telephonyManager, int kind) {
        this.a = kind;
        this.b = collector;
        this.c = telephonyManager;
    }

    @Override
    public final Object a() {
        if (this.a != 0) {
            return h0.g(this.b, this.c);
        }
        return h0.f(this.b, this.c);
    }
}
