/*
 * Bridges one task's success and failure callbacks to RuStorePushClient, passing along the stored
 * result provider with the outcome.
 */
package ru.rustore.sdk.pushclient;

import kotlin.Unit;

import ru.rustore.sdk.core.tasks.OnFailureListener;
import ru.rustore.sdk.core.tasks.OnSuccessListener;
import ru.rustore.sdk.core.tasks.Task;

public final class a_2 implements OnSuccessListener, OnFailureListener {

    public final Task.TaskResultProvider a;

    public a_2(Task.TaskResultProvider taskResultProvider) {
        this.a = taskResultProvider;
    }

    @Override // ru.rustore.sdk.core.tasks.OnFailureListener
    public void onFailure(Throwable throwable) {
        RuStorePushClient.a(this.a, throwable);
    }

    @Override // ru.rustore.sdk.core.tasks.OnSuccessListener
    public void onSuccess(Object result) {
        // The cast means any non-null success value other than Unit throws ClassCastException
        // before RuStorePushClient.b runs.
        RuStorePushClient.b(this.a, (Unit) result);
    }
}
