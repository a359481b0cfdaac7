package com.telteno.mobile.sync.offline;

/**
 * After the offline folder refresh, lets the service drop tasks of items that are no longer
 * offline and queue the downloads of the marked ones.
 */
final class OfflineRefreshListener implements RefreshListener {

	final OfflineService service;

	OfflineRefreshListener(OfflineService pService) {
		service = pService;
	}

	@Override
	public final void onRefreshComplete() {
		service.cancelTasksForNonOfflineFiles();
	}
}
