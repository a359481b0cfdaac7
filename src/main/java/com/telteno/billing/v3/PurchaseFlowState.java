package com.telteno.billing.v3;

/** The states of the purchase flow. */
public enum PurchaseFlowState {
    /**
     * Constants are passed whole to UiHelperCallbacks.setFlowState.
     */
    IDLE,
    QUERY_PRODUCT_IDS,
    QUERY_SKUS,
    WAIT_USER_PRODUCT_PROMPT,
    PURCHASING,
    VERIFYING,
    CONSUMING
}
