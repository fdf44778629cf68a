/*
 * An analytics event named vkcm_sdk_client_skip_push that reports messages skipped for a push
 * token. Its parameters carry the token, the skipped message ids and a fixed reason, token_diff.
 * getParams rebuilds the map from the stored token and list on every call.
 */
package ru.rustore.sdk.pushclient.e;

import com.vk.push.common.analytics.BaseAnalyticsEvent;
import com.vk.push.common.messaging.RemoteMessage;
import com.vk.push.core.analytics.ExtensionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class d extends BaseAnalyticsEvent {

    @Nullable
    public final String a;

    @NotNull
    public final List<RemoteMessage> b;
    public static final int c = 0;

    public d(String pushToken, List<RemoteMessage> messages) {
        super("vkcm_sdk_client_skip_push");
        this.a = pushToken;
        this.b = messages;
    }

    @Override // com.vk.push.common.analytics.BaseAnalyticsEvent
    @NotNull
    public final Map<String, String> getParams() {
        Map createMapBuilder = MapsKt.createMapBuilder();
        ExtensionsKt.setPushToken(createMapBuilder, this.a);
        String pushToken = this.a;
        Iterable iterable = this.b;
        // Sized to the message count, so three messages give a list of their three ids in
        // iteration order.
        ArrayList arrayList = new ArrayList(CollectionsKt.count(iterable));

        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            arrayList.add(((RemoteMessage) it.next()).getMessageId());
        }
        // The token is passed again here, next to the ids, not only through setPushToken above.
        ExtensionsKt.setPushIds(createMapBuilder, pushToken, arrayList);
        // Put last, so reason holds token_diff even if an earlier helper wrote that key.
        createMapBuilder.put("reason", "token_diff");
        return MapsKt.build(createMapBuilder);
    }
}
