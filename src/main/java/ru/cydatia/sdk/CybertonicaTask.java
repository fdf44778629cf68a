/*
 * Holds a callback, a string value and a kind so that run() can later deliver a verification
 * result. Kind selects which static delivery method receives the stored callback and value.
 */
package ru.cydatia.sdk;

/**
 * Kind 0 delivers through showVerifyV2Result; any other kind through showVerifyResult.
 */
public final class CybertonicaTask implements Runnable {
    public final int kind;
    public final StringCallback callback;
    public final String value;

    public CybertonicaTask(StringCallback callback, String value, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final void run() {
        // run() does no work of its own; it passes the stored callback and value through
        // unchanged.
        switch (kind) {
            case 0:
                Cybertonica.showVerifyV2Result(callback, value);
                break;
            default:
                Cybertonica.showVerifyResult(callback, value);
                break;
        }
    }
}
