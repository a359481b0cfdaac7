package com.telteno.mobile.backend.media;

import com.telteno.mobile.backend.request.RetryPolicy;
import com.telteno.mobile.sync.util.ProgressListener;
import com.telteno.mobile.sync.util.ProgressFileOutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

/**
 * A content request whose body is written to a file. Cancellation and retry handling go to that
 * file writer.
 */
public final class FileDownloadRequest
	extends ContentRequest
{
	public FileDownloadRequest(
        final String contentUrl,
		final File targetFile,
    	final ProgressListener progressCallback) throws FileNotFoundException
	{
		super(contentUrl);

		try
		{
			fileWriter_ = new ProgressFileOutputStream(targetFile, progressCallback);
		}
		catch (Throwable t)
		{
			// Rethrows any failure creating the writer, such as the FileNotFoundException of a
			// target that cannot be created. super(contentUrl) has already run by then.
			throw sneakyThrow(t);
		}
	}

	public final long getBytesWritten()
	{
		// Counts bytes written through the writer.
		return fileWriter_.getBytesWritten();
	}

	@Override
	public final OutputStream getRequestStream()
	{
		return fileWriter_;
	}

	@Override
	protected final RetryPolicy getRetryPolicy()
	{
		return fileWriter_;
	}

	@Override
	protected final void onCancelled()
	{
		super.onCancelled();

		// The writer is cancelled after the base request's own cancel handling.
		fileWriter_.cancel();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	private final ProgressFileOutputStream fileWriter_;
}
