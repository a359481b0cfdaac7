package com.telteno.mobile.backend.media;

/**
 * Hears an upload's progress on the main thread: its start and the bytes sent so far.
 */
public interface TransferController {
	void onUploadStarting();

	/**
	 * @param total the file size, or a value below 1 when the sender does not know it
	 */
	void onProgress(long done, long total);
}
