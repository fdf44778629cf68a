/*
 * Declares eight coroutine-style operations, each taking a Kotlin Continuation and returning
 * Object, so an implementation can hand back its result directly or suspend and resume the
 * continuation later. Results are Boolean, String, Unit or y.a.
 */
package ru.rustore.sdk.pushclient.B;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface a {
    @Nullable
    Object a(@NotNull String str, @NotNull Continuation<? super Boolean> continuation);

    @Nullable
    Object a(@NotNull Continuation<? super String> continuation);

    @Nullable
    Object b(@NotNull String str, @NotNull Continuation<? super Unit> continuation);

    @Nullable
    Object b(@NotNull Continuation<? super Unit> continuation);

    @Nullable
    Object c(@NotNull Continuation<? super String> continuation);

    /**
     * Completes with Unit only, so a caller learns of success when the continuation resumes
     * normally and of failure only as an exception.
     */
    @Nullable
    Object clear(@NotNull Continuation<? super Unit> continuation);

    @Nullable
    Object d(@NotNull Continuation<? super ru.rustore.sdk.pushclient.y.a> continuation);

    @Nullable
    Object e(@NotNull Continuation<? super Boolean> continuation);
}
