/*
 * Adapts one of the static ConfigStore checks to the ContextPredicate interface, with the check
 * fixed by the selector given at construction. Indexes 0 to 12 each map to their own check, and
 * the default branch adds one more, fourteen in all.
 */
package ru.cydatia.sdk;

import android.content.Context;

public final class NetworkStateChecker implements ConfigStore.ContextPredicate {
    public final int selector;

    public NetworkStateChecker(int kind) {
        this.selector = kind;
    }

    @Override
    public boolean check(Context context) {
        // Each call runs the chosen check afresh against the context passed in; nothing is cached,
        // and the result is whatever that ConfigStore method returns.
        switch (selector) {
            case 0:
                return ConfigStore.checkSuBinary(context);
            case 1:
                return ConfigStore.checkTestKeys(context);
            case 2:
                return ConfigStore.checkRootManager(context);
            case 3:
                return ConfigStore.checkRootCloak(context);
            case 4:
                return ConfigStore.checkDangerousApps(context);
            case 5:
                return ConfigStore.checkDangerousProps(context);
            case 6:
                return ConfigStore.checkRwSystem(context);
            case 7:
                return ConfigStore.checkBusybox(context);
            case 8:
                return ConfigStore.checkSuperuserApk(context);
            case 9:
                return ConfigStore.checkMagisk(context);
            case 10:
                return ConfigStore.checkSelinuxPermissive(context);
            case 11:
                return ConfigStore.checkXposedBridge(context);
            case 12:
                return ConfigStore.checkKernelsu(context);
            // Any selector outside 0 to 12, negative ones included, falls through to
            // checkUnlockedBootloader.
            default:
                return ConfigStore.checkUnlockedBootloader(context);
        }
    }
}
