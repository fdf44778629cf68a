package ru.cydatia.sdk;

/**
 * Runnable that hands the callback and response to one Cybertonica dispatcher chosen by kind. Kind
 * 0 goes to showCaptcha, 1 to showDelayV2, 2 to showCaptchaV2, and anything else to showDelay.
 */
public final class CaptchaResultTask implements Runnable {
    public final int kind;
    public final BitmapCallback callback;
    public final CaptchaResponse response;

    public CaptchaResultTask(BitmapCallback callback, CaptchaResponse response, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.response = response;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Cybertonica.showCaptcha(this.callback, this.response);
                break;
            case 1:
                Cybertonica.showDelayV2(this.callback, this.response);
                break;
            case 2:
                Cybertonica.showCaptchaV2(this.callback, this.response);
                break;
            default:
                Cybertonica.showDelay(this.callback, this.response);
                break;
        }
    }
}
