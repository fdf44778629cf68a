package ru.cydatia.sdk;

import android.content.Context;

/**
 * Maps a selector to one ConfigStore check. Results are computed for each call against the given
 * context.
 */
public final class NetworkStateChecker implements ConfigStore.ContextPredicate {
    public final int selector;

    public NetworkStateChecker(int kind) {
        this.selector = kind;
    }

    @Override
    public boolean check(Context context) {
        switch (selector) {
            case 0:
                return ConfigStore.checkFlag0(context);
            case 1:
                return ConfigStore.checkFlag1(context);
            case 2:
                return ConfigStore.checkFlag2(context);
            case 3:
                return ConfigStore.checkFlag3(context);
            case 4:
                return ConfigStore.checkFlag4(context);
            case 5:
                return ConfigStore.checkFlag5(context);
            case 6:
                return ConfigStore.checkFlag6(context);
            case 7:
                return ConfigStore.checkFlag7(context);
            case 8:
                return ConfigStore.checkFlag8(context);
            case 9:
                return ConfigStore.checkFlag9(context);
            case 10:
                return ConfigStore.checkFlag10(context);
            case 11:
                return ConfigStore.checkFlag11(context);
            case 12:
                return ConfigStore.checkFlag12(context);
            // Any selector outside 0 to 12, negative ones included, falls through to checkFlag13.
            default:
                return ConfigStore.checkFlag13(context);
        }
    }
}
