/*
 * Wraps a search listener so that when a search ends the scheduler slot is freed and any queued
 * search is started before the wrapped listener receives the results.
 */
package com.telteno.mobile.sync.search;

import java.util.Set;

final class SearchCompletionDelegate implements SearchCompletionListener {

	final SearchCompletionListener delegate;

	SearchCompletionDelegate(SearchCompletionListener listener) {
		delegate = listener;
	}

	@Override
	public final void onSearchComplete(Set results) {
		// scheduling logic
		SearchScheduler.current = null;
		if (SearchScheduler.queued != null) {
			SearchScheduler.current = SearchScheduler.queued;
			SearchScheduler.queued = null;
			SearchScheduler.current.searchUpdatedFiles();
		}
		delegate.onSearchComplete(results);
	}
}
