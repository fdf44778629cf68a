package ru.cydatia.sdk;

/**
 * kind 0 delivers through deliverStringCallback; any other kind through deliverString.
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
        switch (kind) {
            case 0:
                Cybertonica.c(callback, value);
                break;
            default:
                Cybertonica.f(callback, value);
                break;
        }
    }
}
