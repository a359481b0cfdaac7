/*
 * IOException subtype carrying the reason a stream entry failed validation; parseStreams catches
 * and logs it.
 */
package com.telteno.mobile.sync.stream;

import java.io.IOException;

public final class StreamParseException extends IOException {

	public StreamParseException(final String message) {
		super(message);
	}

}
