package ru.cydatia.sdk;

/**
 * Kind 0 runs Cybertonica.h, which is the v2 captcha fetch. Any other kind runs Cybertonica.e, the
 * v1 fetch.
 */
public final class C implements Runnable {
    public final int a;
    public final Cybertonica b;
    public final BitmapCallback c;

    public C(Cybertonica cybertonica, BitmapCallback callback, int kind) {
        this.a = kind;
        this.b = cybertonica;
        this.c = callback;
    }

    @Override
    public final void run() {
        if (this.a != 0) {
            Cybertonica.e(this.b, this.c);
        } else {
            Cybertonica.h(this.b, this.c);
        }
    }
}
