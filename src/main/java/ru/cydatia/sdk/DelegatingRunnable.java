package ru.cydatia.sdk;

/**
 * Mode 0 runs initialization. Any other mode runs one tracking tick.
 */
public final class DelegatingRunnable implements Runnable {
    public final CybertonicaManager manager;
    public final int mode;

    public DelegatingRunnable(CybertonicaManager cybertonicaManager, int i) {
        this.mode = i;
        this.manager = cybertonicaManager;
    }

    @Override
    public void run() {
        int i = mode;
        if (i != 0) {
            manager.onTrackTick();
        } else {
            CybertonicaManager.dispatchInitialize(manager);
        }
    }
}
