package com.telteno.mobile.analytics;

/**
 * How an analytics event is reported to the partner tracking: its section, its action and
 * whether it reports a success.
 */
final class EventConfig {
    private final String category;

    private final String action;

    private final boolean success;

    EventConfig(String category, String action, boolean success) {
        this.category = category;
        this.action = action;
        this.success = success;
    }

    String getCategory() {
        return category;
    }

    String getAction() {
        return action;
    }

    boolean isSuccess() {
        return success;
    }
}
