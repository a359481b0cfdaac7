/*
 * Wraps an input stream: it skips offset bytes at construction, caps reads at limit bytes, counts
 * what was read and reports progress to a listener. Subclasses decide cancellation through
 * isCancelled, which read checks after every call and turns into an InterruptedIOException. As a
 * RetryPolicy it forwards reset and throttle calls to the TransferController.
 */
package com.telteno.mobile.backend.media;

import com.telteno.mobile.backend.request.RetryPolicy;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.ProgressListener;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import junit.framework.Assert;

public abstract class ThrottledInputStream
	extends FilterInputStream
	implements RetryPolicy {

	public ThrottledInputStream(InputStream is, long offset, long limit, TransferController transferController) throws IOException {

		super(is);

		controller_ 	= transferController;
		bytesRead_ 		= 0;

		limit_ = limit;
		// The progress threshold is 1% of the limit, e.g. 50,000 bytes for a 5,000,000-byte limit;
		// limits under 100 give 0.
		reportThreshold_ = limit_ / 100;

		offset_ = offset;
		// The skip must consume exactly offset bytes; a short skip is logged and raised as
		// IOException, which ends construction.
		if (offset_ > 0) {

			try {

				final long bytesSkipped = skip(offset_);

				if (bytesSkipped != offset_) {

					Logger.error(LOG_TAG, "skip failed: " + bytesSkipped + " != " + offset_);
					throw new IOException("skip failed");

				}

			}
			catch(IOException e) {

				Logger.error(LOG_TAG, e.getMessage());
				throw e;

			}
		}

	}

	@Override
	public int read(byte[] buffer, int offset, int length) {

		try {

			int bytesRead = -1;

			// Near the end, the read is capped to the remaining allowance: limit 100 with 90
			// already read and length 50 gives 10. At the limit nothing is read and -1 is
			// returned.
			long limitExcess_ = limit_ - (bytesRead_ + length);
			long allowRead_ = (limitExcess_ <= 0) ? limit_ - bytesRead_ : Math.min(limitExcess_, length);

			Assert.assertTrue(allowRead_ <= limit_);

			if (allowRead_ > 0) {

				bytesRead = super.read(buffer, offset, (int)allowRead_);
			}

			if (bytesRead < 0)
				Logger.verbose(LOG_TAG, "eos: " + bytesRead_);
			else
				bytesRead_ += bytesRead;

			// Cancellation is checked after the read, so the bytes just read are counted. The
			// transferred count is clamped to Integer.MAX_VALUE to fit the int field.
			if (isCancelled()) {

				Logger.debug(LOG_TAG, "read() CANCELLED at " + bytesRead_);
				InterruptedIOException e = new InterruptedIOException();
				e.bytesTransferred = (int)((bytesRead_ >  Integer.MAX_VALUE) ? (long)(Integer.MAX_VALUE)
	                                                                         : bytesRead_);
				throw e;

			}

			if (listener_ != null) {

				long currentTime = System.currentTimeMillis();
				final long timeDiff = currentTime - lastReportTime_;

				// report at most once a second or per 1% of the limit; a clock
				// that went backwards (timeDiff <= 0) also triggers a report.
				if ((timeDiff >= 1000) || (timeDiff <= 0) || (bytesRead_ - lastReportedBytes_ > reportThreshold_)) {

					lastReportTime_ = currentTime;
					lastReportedBytes_ = bytesRead_;

					// Progress is reported as the absolute position in the source, which is offset
					// plus bytes read.
					long currentPosition = offset_ + bytesRead_;

					listener_.onProgress(currentPosition, 0);

				}
			}

			return bytesRead;

		}
		catch (Throwable t) {

			// sneakyThrow lets IOException and others escape a method that declares none.
			throw sneakyThrow(t);

		}

	}

	@Override
	public final void setListener(ProgressListener listener) {

		Assert.assertNotNull(listener);
		listener_ = listener;

	}

	@Override
	public final void resetTransfer() {

		controller_.onUploadStarting();

	}

	@Override
	public final void throttle(long data, long interval) {

		controller_.onProgress(data, interval);

	}

	public final long getBytesRead() {

		return bytesRead_;

	}

	@Override
	public int available() throws IOException {

		return super.available();

	}

	public abstract boolean isCancelled();

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {

		throw (T) thrown;

	}

	private final TransferController controller_;

	private final long reportThreshold_;

	/**
	 * Null until setListener runs; no progress is reported before then.
	 */
	private ProgressListener listener_;

	private long bytesRead_;
	private long lastReportTime_ = 0;
	private long lastReportedBytes_ = 0;

	private final long limit_;

	private final long offset_;

	private static final String LOG_TAG = ThrottledInputStream.class.getSimpleName();

}
