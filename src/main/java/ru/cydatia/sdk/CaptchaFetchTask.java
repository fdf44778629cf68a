package ru.cydatia.sdk;

/**
 * Kind 0 runs Cybertonica.runFetchCaptchaV2, which is the v2 captcha fetch. Any other kind runs
 * Cybertonica.runFetchCaptcha, the v1 fetch.
 */
public final class CaptchaFetchTask implements Runnable {
    public final int kind;
    public final Cybertonica cybertonica;
    public final BitmapCallback callback;

    public CaptchaFetchTask(Cybertonica cybertonica, BitmapCallback callback, int kind) {
        this.kind = kind;
        this.cybertonica = cybertonica;
        this.callback = callback;
    }

    @Override
    public final void run() {
        if (this.kind != 0) {
            Cybertonica.runFetchCaptcha(this.cybertonica, this.callback);
        } else {
            Cybertonica.runFetchCaptchaV2(this.cybertonica, this.callback);
        }
    }
}
