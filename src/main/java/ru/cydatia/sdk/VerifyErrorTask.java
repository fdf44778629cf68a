/*
 * Carries a verify failure to its callback as a Runnable. A nonzero kind routes the exception
 * through Cybertonica.showVerifyError, and kind 0 through showVerifyV2Error.
 */
package ru.cydatia.sdk;

public final class VerifyErrorTask implements Runnable {
    public final int kind;
    public final StringCallback callback;
    public final Exception exc;

    public VerifyErrorTask(StringCallback callback, Exception exc, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.exc = exc;
    }

    @Override
    public final void run() {
        if (this.kind != 0) {
            Cybertonica.showVerifyError(this.callback, this.exc);
        } else {
            Cybertonica.showVerifyV2Error(this.callback, this.exc);
        }
    }
}
