package com.telteno.mobile.sync.metadata;

import java.util.Set;

/**
 * Interface used by OutdatedQuery to inform the client of the result of
 * the query.
 */
public interface OutdatedListener {
    /**
     * Called on the main thread. An empty set means nothing is outdated.
     */
    void onOutdatedResult(Set ids);
}
