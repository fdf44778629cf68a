/*
 * Declares one operation that takes an s.a request and returns a Task completing with Unit.
 */
package ru.rustore.sdk.pushclient.o;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

import ru.rustore.sdk.core.tasks.Task;

public interface f {
    @NotNull
    Task<Unit> a(@NotNull ru.rustore.sdk.pushclient.s.a request);
}
