/*
 * A throttled read stream for a content URI upload. It reports cancellation by asking its owning
 * DocumentUpload, so cancelling the upload also stops the reads.
 */
package com.telteno.mobile.backend.media;

import java.io.IOException;
import java.io.InputStream;

final class DocumentInputStream extends ThrottledInputStream {

	final DocumentUpload owner;

	DocumentInputStream(final DocumentUpload owner, final InputStream inputStream, final long startIndex, final long endIndex, final TransferController listener) throws IOException {
		super(inputStream, startIndex, endIndex, listener);
		this.owner = owner;
	}

	@Override
	public final boolean isCancelled() {
		return owner.isCancelled();
	}

}
