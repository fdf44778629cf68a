/*
 * Declares five overloads of a, told apart by their parameters. Three take a Kotlin Continuation,
 * and two of those wrap their result in Result. The other two take a _d__ or a _a______________ in
 * its place.
 */
package ru.rustore.sdk.pushclient.x;

import com.vk.push.common.clientid.ClientId;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface a {
    /**
     * clientId may be null, and a failure comes back inside the Result instead of being thrown.
     */
    @Nullable
    Object a(@NotNull String str, @Nullable ClientId clientId,
            @NotNull Continuation<? super Result<ru.rustore.sdk.pushclient.y.a>> continuation);

    @Nullable
    Object a(@NotNull String str, @NotNull Continuation<? super Result<Unit>> continuation);

    @Nullable
    Object a(@NotNull String str, @NotNull _d__ continuation);

    @Nullable
    Object a(@NotNull Continuation<? super ru.rustore.sdk.pushclient.y.a> continuation);

    @Nullable
    Object a(@NotNull _a______________ continuation);
}
