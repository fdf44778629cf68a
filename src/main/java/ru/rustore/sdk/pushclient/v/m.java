/*
 * Listens to one task and forwards its String result or its failure, together with the held d, to
 * the matching d$c.a overload.
 */
package ru.rustore.sdk.pushclient.v;

import ru.rustore.sdk.core.tasks.OnFailureListener;
import ru.rustore.sdk.core.tasks.OnSuccessListener;

public final class m implements OnSuccessListener, OnFailureListener {

    public final d a;

    public m(d target) {
        this.a = target;
    }

    @Override
    public void onSuccess(Object result) {
        // The cast means a non-String success throws ClassCastException here.
        d$c.a(a, (String) result);
    }

    @Override
    public void onFailure(Throwable throwable) {
        d$c.a(a, throwable);
    }
}
