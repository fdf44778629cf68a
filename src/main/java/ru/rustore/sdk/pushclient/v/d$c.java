package ru.rustore.sdk.pushclient.v;

/**
 * Static entry points that hand the token or the error on to d.
 */
public final class d$c {
    private d$c() {
    }

    public static void a(d request, String token) {
        request.a(token);
    }

    public static void a(d request, Throwable throwable) {
        request.a(throwable);
    }
}
