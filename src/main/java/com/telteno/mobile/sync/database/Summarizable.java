package com.telteno.mobile.sync.database;

import android.content.Context;

/**
 * Interface for objects providing a summary string.
 */
public interface Summarizable {

    /**
     * Gets a summary string for item.
     *
     * @param context summary context
     * @return summary string
     */
    String getSummary(Context context);

    /**
     * Append details to the summary string.
     *
     * @param out output string builder
     */
    void appendSummary(StringBuilder out);

    /**
     * Sets this item as enabled.
     *
     * @param isEnabled True if enabled
     */
    void setEnabled(boolean isEnabled);

    /**
     * Gets the enabled status.
     *
     * @return True if enabled
     */
    boolean isEnabled();

}
