package com.vk.push.common.analytics;

import java.util.Map;

/**
 * Stand-in for the push library's analytics event (not served here): a name and its params.
 */
public abstract class BaseAnalyticsEvent {
    private final String name;

    protected BaseAnalyticsEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract Map<String, String> getParams();
}
