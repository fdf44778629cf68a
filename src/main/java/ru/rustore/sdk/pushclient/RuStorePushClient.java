package ru.rustore.sdk.pushclient;

import kotlin.Unit;

import ru.rustore.sdk.core.tasks.Task;

/**
 * Hands a finished task's outcome on to the provider of the task the caller waits on.
 */
public final class RuStorePushClient {
    private RuStorePushClient() {
    }

    @SuppressWarnings("unchecked")
    public static void a(Task.TaskResultProvider provider, Throwable throwable) {
        provider.setTaskErrorResult(throwable);
    }

    @SuppressWarnings("unchecked")
    public static void b(Task.TaskResultProvider provider, Unit unit) {
        provider.setTaskSuccessResult(unit);
    }
}
