/*
 * Runnable bound to a manager, whose mode picks the job: 0 runs dispatchInitialize and any other
 * value runs onTrackTick.
 */
package ru.cydatia.sdk;

public final class DelegatingRunnable implements Runnable {
    public final CybertonicaManager manager;
    public final int mode;

    public DelegatingRunnable(CybertonicaManager cybertonicaManager, int mode) {
        this.mode = mode;
        this.manager = cybertonicaManager;
    }

    @Override
    public void run() {
        if (mode != 0) {
            manager.onTrackTick();
        } else {
            CybertonicaManager.dispatchInitialize(manager);
        }
    }
}
