/*
 * Declares two coroutine-style lookups whose Result values carry success or failure, plus a
 * synchronous a() that returns the AppInfo list directly.
 */
package ru.rustore.sdk.pushclient.i;

import com.vk.push.common.AppInfo;

import java.util.List;

import kotlin.Result;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface a {
    @Nullable
    Object a(@NotNull Continuation<? super Result<Boolean>> continuation);

    @NotNull
    List<AppInfo> a();

    @Nullable
    Object b(@NotNull Continuation<? super Result<String>> continuation);
}
