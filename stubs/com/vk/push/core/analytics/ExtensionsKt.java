package com.vk.push.core.analytics;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the push library's analytics helpers (not served here): each writes its arguments
 * into the params map, lists joined with commas.
 */
public final class ExtensionsKt {
    private ExtensionsKt() {
    }

    public static void set(Map<String, String> map, String key, List<String> values) {
        map.put(key, String.join(",", values));
    }

    public static void setPushToken(Map<String, String> map, String pushToken) {
        if (pushToken != null) {
            map.put("push_token", pushToken);
        }
    }

    public static void setPushIds(Map<String, String> map, String pushToken, List<String> pushIds) {
        setPushToken(map, pushToken);
        set(map, "push_ids", pushIds);
    }
}
