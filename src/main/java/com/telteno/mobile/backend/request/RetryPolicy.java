package com.telteno.mobile.backend.request;

import com.telteno.mobile.sync.util.ProgressListener;

/**
 * A request body or response sink that takes part in the transfer: {@link RequestCallbacks}
 * hands it a progress listener, restarts it before each attempt and passes its progress back on
 * the main thread.
 */
public interface RetryPolicy {
	/**
	 * Called on the main thread before the exchange starts; the stream reports the bytes it has
	 * moved to this listener from the I/O thread.
	 */
	void setListener(ProgressListener listener);

	/**
	 * Called on the main thread each time the request is started, before any byte moves: the
	 * transfer begins again.
	 */
	void resetTransfer();

	/**
	 * Called on the main thread with each progress report of the listener.
	 */
	void throttle(long done, long total);
}
