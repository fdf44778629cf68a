/*
 * An analytics event named vkcm_sdk_client_no_master_host_found, whose only parameter is
 * installed_apps, taken from the list given at construction.
 */
package ru.rustore.sdk.pushclient.c;

import com.vk.push.common.analytics.BaseAnalyticsEvent;
import com.vk.push.core.analytics.ExtensionsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;

public final class d extends BaseAnalyticsEvent {

    @NotNull
    public final List<String> a;
    public static final int b = 0;

    /**
     * Keeps the caller's list rather than a copy, so later changes to it show up in getParams.
     */
    public d(ArrayList<String> list) {
        super("vkcm_sdk_client_no_master_host_found");
        this.a = list;
    }

    @Override // com.vk.push.common.analytics.BaseAnalyticsEvent
    @NotNull
    public final Map<String, String> getParams() {
        // A new map is built on each call.
        Map createMapBuilder = MapsKt.createMapBuilder();
        ExtensionsKt.set(createMapBuilder, "installed_apps", this.a);
        return MapsKt.build(createMapBuilder);
    }
}
