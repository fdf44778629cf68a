package ru.cydatia.sdk;

/**
 * Runnable that hands the callback and response to one Cybertonica dispatcher chosen by kind. Kind
 * 0 goes to o, 1 to g, 2 to p, and anything else to j.
 */
public final class A implements Runnable {
    public final int a;
    public final BitmapCallback b;
    public final CaptchaResponse c;

    public A(BitmapCallback callback, CaptchaResponse response, int kind) {
        this.a = kind;
        this.b = callback;
        this.c = response;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 0:
                Cybertonica.o(this.b, this.c);
                break;
            case 1:
                Cybertonica.g(this.b, this.c);
                break;
            case 2:
                Cybertonica.p(this.b, this.c);
                break;
            default:
                Cybertonica.j(this.b, this.c);
                break;
        }
    }
}
