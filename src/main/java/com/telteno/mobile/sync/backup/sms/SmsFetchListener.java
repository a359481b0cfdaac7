package com.telteno.mobile.sync.backup.sms;

import java.util.List;

/**
 * Receives the progress and the outcome of an SmsFetcherTask.
 */
public interface SmsFetchListener {
	/**
	 * @param pFetched the SmsEntry objects read, or null when the task keeps only hashes
	 * @param pFetchedSerialized the computeHash results, or null when the task keeps the entries
	 */
	public void onFetched(List<Object> pFetched, List<String> pFetchedSerialized);

	/**
	 * @param pProgress number of messages read so far from the current folder
	 */
	public void onProgress(Integer pProgress);

	public void onFailed(SmsException pEx);
}
