/*
 * Supplies one telephony value chosen by selector as a ValueSupplier. Selectors 0 to 9 each map to
 * one TelephonyManager query or collector helper, and any other selector returns the network
 * country ISO.
 */
package ru.cydatia.sdk;

import android.telephony.TelephonyManager;

public final class TelephonyInfoProvider implements JsonFieldUtils.ValueSupplier {
    public final TelephonyManager telephonyManager;
    public final int selector;

    public TelephonyInfoProvider(TelephonyManager manager, int kind) {
        this.selector = kind;
        this.telephonyManager = manager;
    }

    @Override
    public Object getValue() {
        // The manager is queried on every call, so the result reflects the telephony state at that
        // moment; e.g. selector 4 returns the SIM country code when getValue runs.
        switch (selector) {
            case 0:
                return telephonyManager.getNetworkOperatorName();
            case 1:
                return NetworkInfoCollector.roamingLabelOf(telephonyManager);
            case 2:
                return telephonyManager.getNetworkOperator();
            case 3:
                return DeviceCollector.readPhoneType(telephonyManager);
            case 4:
                return telephonyManager.getSimCountryIso();
            case 5:
                return telephonyManager.getSimOperator();
            case 6:
                return telephonyManager.getSimOperatorName();
            case 7:
                return DeviceCollector.readSimState(telephonyManager);
            case 8:
                return DeviceCollector.readHasIccCard(telephonyManager);
            case 9:
                return DeviceCollector.readPhoneCount(telephonyManager);
            default:
                return telephonyManager.getNetworkCountryIso();
        }
    }
}
