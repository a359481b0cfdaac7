package com.telteno.mobile.sync.dialogs;

/**
 * Listener interface for communicating two boolean values.
 */
public interface BooleanPairListener {

    /**
     * Delivers two flags together; their meaning is set by whoever calls it.
     */
    void onToggle(boolean on1, boolean on2);
}
