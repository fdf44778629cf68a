package ru.cydatia.sdk;

/**
 * Kind 0 passes the exception to Cybertonica.n, and any other kind passes it to Cybertonica.k.
 */
public final class B implements Runnable {
    public final int a;
    public final BitmapCallback b;
    public final Exception c;

    public B(BitmapCallback callback, Exception exc, int kind) {
        this.a = kind;
        this.b = callback;
        this.c = exc;
    }

    @Override
    public final void run() {
        if (this.a != 0) {
            Cybertonica.k(this.b, this.c);
        } else {
            Cybertonica.n(this.b, this.c);
        }
    }
}
