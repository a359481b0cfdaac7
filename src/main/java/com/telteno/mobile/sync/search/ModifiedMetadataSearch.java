package com.telteno.mobile.sync.search;

import com.telteno.mobile.backend.media.FileListRequest;
import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Pages through files modified since the last successful timestamp and hands the collected ids to
 * the listener once every page has arrived.
 */
public final class ModifiedMetadataSearch {

	final SearchCompletionListener listener;

	String newestTimestamp;

	int offset = 0;

	int totalCount = 0;

	int receivedCount = 0;

	final Map results = new HashMap();
	
	/** Result map from last search for filtering out results with equal "last modified" value. */
    private static Map lastResults = new HashMap();

	final String until;
	
	private final String lastSuccessfulTimestamp;

	private final FsioSessionWrapper client;

	public ModifiedMetadataSearch(FsioSessionWrapper session, SearchCompletionListener completionListener) {
		client = session;
		listener = completionListener;
		until = null;
		lastSuccessfulTimestamp = SyncSettings.getLastSuccessfulTimestamp();
	}

	public final void searchUpdatedFiles() {

		// With no stored timestamp there is no lower bound for the search, so the listener gets
		// null instead of a set.
		if (lastSuccessfulTimestamp == null) {
			Logger.warn("SearchModifiedMetadata",
					"searchUpdatedFiles. Last successful timestamp not set.");
			listener.onSearchComplete(null);
			return;
		}

		Logger.debug("SearchModifiedMetadata",
				"searchUpdatedFiles after: " + lastSuccessfulTimestamp
						+ " and before " + until);

		FileListRequest cmd = new FileListRequest(lastSuccessfulTimestamp, offset);
		client.sendRequest(cmd, new SearchResultCallback(this));
	}

	/**
	 * Drops ids whose value equals the one from the previous search, then keeps a copy of the map
	 * as found as the baseline for the next call. The baseline is static, so it is shared by every
	 * search.
	 */
	static void removeUnchanged(Map results) {
        Map found = new HashMap(results);
        for (String id : (Set<String>) lastResults.keySet()) {
            String newPath = (String) results.get(id);
            String oldPath = (String) lastResults.get(id);
            
            if (newPath != null && oldPath.equals(newPath)) {
                results.remove(id);
            }
        }
            
        lastResults = found;
        
    }

}
