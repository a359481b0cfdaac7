package com.telteno.mobile.sync.util;

/**
 * Receives the progress of a transfer: the bytes done and the total, 0 when the total is not
 * known.
 */
public interface ProgressListener {
	void onProgress(long done, long total);
}
