package com.telteno.mobile.sync.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public final class IoUtils {
	private IoUtils() {
	}

	/**
	 * Closes the stream if there is one; a failure to close is only logged.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				Logger.debug("IoUtils", "close failed: " + e);
			}
		}
	}
}
