package ru.cydatia.sdk;

/**
 * Kind 0 passes the exception to Cybertonica.showError, and any other kind passes it to
 * Cybertonica.showErrorV2.
 */
public final class CaptchaErrorTask implements Runnable {
    public final int kind;
    public final BitmapCallback callback;
    public final Exception exc;

    public CaptchaErrorTask(BitmapCallback callback, Exception exc, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.exc = exc;
    }

    @Override
    public final void run() {
        if (this.kind != 0) {
            Cybertonica.showErrorV2(this.callback, this.exc);
        } else {
            Cybertonica.showError(this.callback, this.exc);
        }
    }
}
