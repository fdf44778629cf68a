package ru.cydatia.sdk;

import android.telephony.TelephonyManager;

public final class TelephonyProvider implements JsonFieldUtils.ValueSupplier {
    public final int a;
    public final NetworkInfoCollector b;
    public final TelephonyManager c;

    public TelephonyProvider(NetworkInfoCollector collector, TelephonyManager telephonyManager, int kind) {
        this.a = kind;
        this.b = collector;
        this.c = telephonyManager;
    }

    @Override
    public final Object getValue() {
        if (this.a != 0) {
            return NetworkInfoCollector.dataActivityLabelOf(this.b, this.c);
        }
        return NetworkInfoCollector.dataStateLabelOf(this.b, this.c);
    }
}
