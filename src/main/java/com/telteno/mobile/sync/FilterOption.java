/*
 * Choices for FileTypeFilter; its ordinal-based getSummary depends on this declaration order.
 */
package com.telteno.mobile.sync;

public enum FilterOption {
    FILTER_OPTION_ALL,
    FILTER_OPTION_STARRED,
    FILTER_OPTION_SHARED,
    FILTER_OPTION_TRASHED,
    FILTER_OPTION_OFFLINE
}
