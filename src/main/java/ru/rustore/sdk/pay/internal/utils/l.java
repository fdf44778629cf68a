/*
 * A completion listener that ends a Disposable when a task finishes, whether it succeeded or
 * failed.
 */
package ru.rustore.sdk.pay.internal.utils;

import ru.rustore.sdk.core.tasks.OnCompletionListener;
import ru.rustore.sdk.reactive.core.Disposable;

public final class l implements OnCompletionListener {
    public final int a;
    public final Disposable b;

    @Override
    public final void onComplete(Throwable throwable) {
        // Kind 0 goes to e.b and any other kind to e.a; both call dispose and ignore the
        // throwable.
        switch (this.a) {
            case 0:
                e.b(this.b, throwable);
                return;
            default:
                e.a(this.b, throwable);
                return;
        }
    }

    public l(Disposable disposable, int kind) {
        this.a = kind;
        this.b = disposable;
    }
}
