/*
 * Callback that receives a finished search's result keys, or null when the search failed.
 */
package com.telteno.mobile.sync.search;

import java.util.Set;

public interface SearchCompletionListener {

	public abstract void onSearchComplete(Set paths);

}
