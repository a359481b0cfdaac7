/*
 * Handles each page of a modified-files search. It merges the page's map into the search's
 * results, remembers the first non-empty last-modified timestamp, and requests the next page while
 * fewer entries have arrived than the server's total. When the search completes, it drops
 * unchanged entries, stores the timestamp as the next search's starting point and passes the
 * result keys on. A failure passes null and leaves the stored timestamp as it was.
 */
package com.telteno.mobile.sync.search;

import com.telteno.mobile.backend.media.FileListRequest;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.Map;

final class SearchResultCallback implements RequestListener {

	SearchResultCallback(ModifiedMetadataSearch delegate) {
		this.owner = delegate;
	}

	final ModifiedMetadataSearch owner;

	@Override
	public final void onRequestDone(BackendRequest response) {
		if (!response.hasFailed()) {
			Map searchResult = ((FileListRequest) response)
					.getModifiedDates();

			// copy results
			owner.receivedCount += searchResult.size();
			owner.results.putAll(searchResult);

			String lastTimestampInResult = ((FileListRequest) response)
					.getLastModified();
			// newestTimestamp is set at most once per search, so only the first non-empty
			// timestamp among the pages counts.
			if (owner.newestTimestamp == null && lastTimestampInResult != null
					&& lastTimestampInResult.length() > 0) {
				Logger.verbose("SearchModifiedMetadata",
						"new last timestamp: " + lastTimestampInResult);
				owner.newestTimestamp = lastTimestampInResult;
			}

			Logger.debug("SearchModifiedMetadata",
					"search request completed. Current result map size: "
							+ owner.results.size());

			owner.totalCount = ((FileListRequest) response).getTotal();

			// An empty page also stops paging, even when fewer entries than the total have
			// arrived.
			if (owner.receivedCount < owner.totalCount && !searchResult.isEmpty()) {
				// this result has more data
				owner.offset += 100;
				// Offsets step by 100 and are clamped below the total: with total 150 they go 0
				// then 100, and with total 100 and only 60 received the next offset is 99.
				if (owner.offset >= owner.totalCount) {
					owner.offset = owner.totalCount - 1;
				}
				Logger.debug("SearchModifiedMetadata",
						"search returned result with maximum count."
								+ "Do another search with offset "
								+ owner.offset + " total count being "
								+ owner.totalCount);
				owner.searchUpdatedFiles();
				return;
			} else {
				// result is complete
				SearchCompletionListener listener = owner.listener;
				Logger.debug(
						"SearchModifiedMetadata",
						"searchUpdatedFiles last update timestamp in results: "
								+ owner.until);

				ModifiedMetadataSearch.removeUnchanged(owner.results);

				// The timestamp is saved only after a complete search, so a failed search repeats
				// the same window next time.
				if (owner.newestTimestamp != null) {
					SyncSettings.setLastSuccessfulTimestamp(owner.newestTimestamp);
				}

				listener.onSearchComplete(owner.results.keySet());
			}

		} else {
			Logger.debug("SearchModifiedMetadata",
					"Search failed. Reason: " + response.getResponseCode());
			owner.listener.onSearchComplete(null);
		}
	}

}
