/*
 * Declares one operation whose Task completes with Unit, reporting only completion or failure.
 */
package ru.rustore.sdk.pushclient.o;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

import ru.rustore.sdk.core.tasks.Task;

public interface a {
    @NotNull
    Task<Unit> a();
}
