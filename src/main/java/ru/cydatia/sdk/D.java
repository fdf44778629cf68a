package ru.cydatia.sdk;

public final class D implements Runnable {
    public final int a;
    public final StringCallback b;
    public final Exception c;

    public D(StringCallback callback, Exception exc, int kind) {
        this.a = kind;
        this.b = callback;
        this.c = exc;
    }

    @Override
    public final void run() {
        if (this.a != 0) {
            Cybertonica.m(this.b, this.c);
        } else {
            Cybertonica.i(this.b, this.c);
        }
    }
}
