/*
 * Defers one telephony reading until getValue is called. With kind 0 it asks NetworkInfoCollector
 * for the data-state label of the given TelephonyManager, and with any other kind for the
 * data-activity label. The provider keeps no result, so each call reads again.
 */
package ru.cydatia.sdk;

import android.telephony.TelephonyManager;

public final class TelephonyProvider implements JsonFieldUtils.ValueSupplier {
    public final int kind;
    public final NetworkInfoCollector collector;
    public final TelephonyManager telephonyManager;

    public TelephonyProvider(NetworkInfoCollector collector, TelephonyManager telephonyManager, int kind) {
        this.kind = kind;
        this.collector = collector;
        this.telephonyManager = telephonyManager;
    }

    @Override
    public final Object getValue() {
        if (this.kind != 0) {
            return NetworkInfoCollector.dataActivityLabelOf(this.collector, this.telephonyManager);
        }
        return NetworkInfoCollector.dataStateLabelOf(this.collector, this.telephonyManager);
    }
}
