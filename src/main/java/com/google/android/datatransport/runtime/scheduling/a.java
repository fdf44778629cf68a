package com.google.android.datatransport.runtime.scheduling;

import android.util.Pair;

import java.util.Collection;

import ru.cydatia.sdk.Cybertonica;
import ru.cydatia.sdk.StringCallback;

/**
 * Captcha verification task. Kind 12 checks a text answer through Cybertonica.l, and any other
 * kind checks click points through Cybertonica.d.
 */
public final class a implements Runnable {
    public final int a;
    public final Cybertonica b;
    public final String c;
    public final Object d;
    public final StringCallback e;

    public a(int kind, Cybertonica cybertonica, String bitmapId, Object answer, StringCallback callback) {
        this.a = kind;
        this.b = cybertonica;
        this.c = bitmapId;
        this.d = answer;
        this.e = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        if (this.a == 12) {
            Cybertonica.l(this.b, this.c, (String) this.d, this.e);
        } else {
            Cybertonica.d(this.b, this.c, (Collection<Pair<Integer, Integer>>) this.d, this.e);
        }
    }
}
