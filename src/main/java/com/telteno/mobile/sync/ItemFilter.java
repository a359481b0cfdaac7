package com.telteno.mobile.sync;

import com.telteno.mobile.backend.media.ContentMedia;

/**
 * Predicate used by filterItems to pick items out of a selection.
 */
interface ItemFilter {

    /**
     * Returns true if the given item matches this filter.
     */
    boolean matches(ContentMedia item);
}
