/*
 * Lists three quota usage states, named normal, 80 and full, in that order.
 */
package com.telteno.mobile.analytics;

public enum QuotaUsageState {
	QUOTA_USAGE_STATE_NORMAL, QUOTA_USAGE_STATE_80, QUOTA_USAGE_STATE_FULL,
}
