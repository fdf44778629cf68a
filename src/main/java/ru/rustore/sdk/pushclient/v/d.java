package ru.rustore.sdk.pushclient.v;

import ru.rustore.sdk.core.tasks.Task;

/**
 * A push-token request: the token or the error it ends with goes to its result provider.
 */
public final class d {
    public final Task.TaskResultProvider<String> a;

    public d(Task.TaskResultProvider<String> provider) {
        this.a = provider;
    }

    public void a(String token) {
        a.setTaskSuccessResult(token);
    }

    public void a(Throwable throwable) {
        a.setTaskErrorResult(throwable);
    }
}
