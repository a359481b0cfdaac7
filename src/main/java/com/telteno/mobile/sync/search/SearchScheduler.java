package com.telteno.mobile.sync.search;

import com.telteno.mobile.backend.login.FsioSessionWrapper;

/**
 * Class to ensure that at most one {@link ModifiedMetadataSearch} is running at
 * one time.
 */
public abstract class SearchScheduler {

	/**
	 * At most one search runs at a time. A newer request replaces any queued one, so only the
	 * latest waiting search survives.
	 */
	static ModifiedMetadataSearch current = null;
	static ModifiedMetadataSearch queued = null;

	public static void startSearch(FsioSessionWrapper session,
			SearchCompletionListener listener) {
		// The wrapper lets the completion of this search start the queued one.
		final ModifiedMetadataSearch search = new ModifiedMetadataSearch(
				session, new SearchCompletionDelegate(listener));
		if (current == null) {
			current = search;
			search.searchUpdatedFiles();
		} else {
			queued = search;
		}
	}

}
