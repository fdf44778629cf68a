/*
 * Deferred call to a logging or manager routine chosen by mode, with its two arguments stored as
 * untyped slots and cast back in run.
 */
package ru.cydatia.sdk;

import java.net.URL;

import org.json.JSONObject;

public final class DispatchRunnable implements Runnable {
    public final Object payload;
    public final Object arg;
    public final int mode;

    public DispatchRunnable(int mode, Object payload, Object arg) {
        this.mode = mode;
        this.payload = payload;
        this.arg = arg;
    }

    /**
     * Fixes mode 3 and stores the manager in arg and the value in payload, the reverse of mode 2's
     * layout.
     */
    public DispatchRunnable(CybertonicaManager cybertonicaManager, String value) {
        this.mode = 3;
        this.arg = cybertonicaManager;
        this.payload = value;
    }

    @Override
    public void run() {
        // Each case casts the slots to the types its target expects, so slots of another type
        // throw ClassCastException when run.
        switch (mode) {
            case 0:
                Logger.logToServer((String) payload, (Throwable) arg);
                break;
            case 1:
                Logger.sendLogEventTo((URL) payload, (JSONObject) arg);
                break;
            case 2:
                CybertonicaManager.dispatchCollect((CybertonicaManager) payload, (CollectionType) arg);
                break;
            // Mode 3, and any other unlisted mode, tells the listener the value that was set.
            default:
                CybertonicaManager.dispatchNotify((CybertonicaManager) arg, (String) payload);
                break;
        }
    }
}
