package com.telteno.mobile.sync.offline;

/**
 * Told on the UI thread when an offline folder refresh has finished.
 */
public interface RefreshListener {
	void onRefreshComplete();
}
