/*
 * Writes each entry to the Android log through BaseLogger, then queues it for a background
 * LogWriterTask thread that appends it to a file, so callers never wait on file I/O.
 */
package com.telteno.billing.v3;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Non-blocking file logger for logging to file. */
final class FileLogger extends BaseLogger
{
	/** Writer entry queue. */
	private final BlockingQueue entryQueue = new LinkedBlockingQueue();
	
	@Override
	public final void log(LogLevel level, String tag, String message)
	{
		log(level, tag, message, null);
	}
	
	@Override
	public final void log(LogLevel level, String tag, String message, Throwable tr)
	{
		super.log(level, tag, message, tr);
		
		// Queued even when Logger.enabled is false, so the file still gets every entry.
		entryQueue.add(new LogEntry(level, tag, message, tr));
	}
	
	FileLogger(String logPath)
	{
        // Each instance starts its own writer thread sharing entryQueue.
        new Thread(new LogWriterTask(logPath, entryQueue)).start();
	}
}
