package ru.cydatia.sdk;

public final class E implements z0, l, t.a {
    public final int a;

    public E(int kind) {
        this.a = kind;
    }

    @Override
    public void a_5(String value) {
        f0.c(value);
    }

    @Override
    public boolean a(String value) {
        switch (this.a) {
            case 0:
                return a1.g(value);
            case 1:
                return a1.f(value);
            case 2:
                return a1.i(value);
            default:
                return a1.h(value);
        }
    }

    @Override
    public Object a() {
        switch (this.a) {
            case 5:
                return x.p();
            case 6:
                return x.m();
            case 7:
                return x.n();
            default:
                return x.k();
        }
    }
}
