package ru.cydatia.sdk;

public final class D implements Runnable {
    public final int a;
    public final n b;
    public final Exception c;

    public D(n callback, Exception exc, int kind) {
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
