/*
 * Declares one coroutine-style lookup from a String to a Result of A.a, which carries either
 * success or failure.
 */
package ru.rustore.sdk.pushclient.z;

import kotlin.Result;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface a {
    @Nullable
    Object a(@NotNull String str, @NotNull Continuation<? super Result<ru.rustore.sdk.pushclient.A.a>> continuation);
}
