/*
 * Maps an AppInfo and a k config to a p.a value, synchronously.
 */
package ru.rustore.sdk.pushclient.q;

import com.vk.push.common.AppInfo;

import org.jetbrains.annotations.NotNull;

import ru.rustore.sdk.pushclient.m.k;

public interface a {
    @NotNull
    ru.rustore.sdk.pushclient.p.a a(@NotNull AppInfo appInfo, @NotNull k config);
}
