/*
 * Streams a download into a file and tells two listeners about progress: the constructor's
 * callback gets the done and total counts that throttle passes on, and the listener set by
 * setListener gets the byte count every 64 KiB and on close, with total 0. Writes, cancel,
 * resetTransfer, flush and close all lock this object, so a cancel or restart never runs in the
 * middle of a write.
 */
package com.telteno.mobile.sync.util;

import com.telteno.mobile.backend.request.RetryPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a download into a file and reports the bytes written. Each new attempt of the transfer
 * starts the file again; after cancel() every write fails, and a full storage fails it with a
 * StorageFullException.
 */
public final class ProgressFileOutputStream extends OutputStream implements RetryPolicy {
	/** Progress is reported each time this many more bytes are written. */
	private static final long REPORT_STEP = 64 * 1024;

	private final File file;
	private final ProgressListener callback;
	private FileOutputStream out;
	/**
	 * Volatile so that getBytesWritten and setListener work without the lock.
	 */
	private volatile ProgressListener listener;
	private volatile long bytesWritten = 0;
	private long lastReported = 0;
	private volatile boolean cancelled = false;

	public ProgressFileOutputStream(File file, ProgressListener callback) throws IOException {
		this.file = file;
		this.callback = callback;
		out = new FileOutputStream(file);
	}

	public final long getBytesWritten() {
		return bytesWritten;
	}

	public final synchronized void cancel() {
		cancelled = true;
		IoUtils.closeQuietly(out);
	}

	@Override
	public final void setListener(ProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public final synchronized void resetTransfer() {
		if (bytesWritten > 0 && !cancelled) {
			IoUtils.closeQuietly(out);
			try {
				// A new FileOutputStream empties the file, so a retry writes it again from byte 0.
				out = new FileOutputStream(file);
			} catch (IOException e) {
				Logger.error("ProgressFileOutputStream", "Cannot restart " + file + ": " + e);
			}
		}
		bytesWritten = 0;
		lastReported = 0;
	}

	@Override
	public final void throttle(long done, long total) {
		if (callback != null && !cancelled) {
			callback.onProgress(done, total);
		}
	}

	@Override
	public final void write(int oneByte) throws IOException {
		write(new byte[] { (byte) oneByte }, 0, 1);
	}

	@Override
	public final synchronized void write(byte[] buffer, int offset, int count) throws IOException {
		if (cancelled) {
			throw new IOException("Download cancelled");
		}
		try {
			out.write(buffer, offset, count);
		} catch (IOException e) {
			String message = e.getMessage();
			// Only these message texts mark full storage; any other IOException is rethrown as it
			// is.
			if (message != null && (message.contains("ENOSPC") || message.contains("No space left"))) {
				throw new StorageFullException(message);
			}
			throw e;
		}
		bytesWritten += count;
		// Example: with a step of 65536, writes that bring the total to 70000 report 70000; the
		// next report comes at 135536 or more.
		if (bytesWritten - lastReported >= REPORT_STEP) {
			report();
		}
	}

	@Override
	public final synchronized void flush() throws IOException {
		if (!cancelled) {
			out.flush();
		}
	}

	@Override
	public final synchronized void close() throws IOException {
		// cancel has already closed the stream, so close does not report again.
		if (!cancelled) {
			report();
			out.close();
		}
	}

	private void report() {
		lastReported = bytesWritten;
		ProgressListener current = listener;
		if (current != null) {
			current.onProgress(bytesWritten, 0);
		}
	}
}
