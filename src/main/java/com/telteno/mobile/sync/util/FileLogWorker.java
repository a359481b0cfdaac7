/*
 * A background consumer takes LogEntry items from a shared queue and appends each to a log file.
 * Each entry becomes one line with a timestamp, level, tag and message, followed by a stack trace
 * when a throwable is present. The file is opened lazily in append mode on the first entry, and
 * its path is published to Logger.logFilePath. The loop runs until stop() sets the flag, then both
 * writers are closed.
 */
package com.telteno.mobile.sync.util;

import android.util.Log;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;

final class FileLogWorker implements Runnable {
	private final String logDir;
	private FileWriter writer = null;
	private PrintWriter printWriter = null;
	private final BlockingQueue<LogEntry> logQueue;
	private volatile boolean stopRequested = false;

	FileLogWorker(String path, BlockingQueue<LogEntry> queue) {
		logQueue = queue;
		logDir = path;
	}

	@Override
	public final void run() {
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

		while (!stopRequested) {
			try {
				// take() blocks until an entry arrives, so a stop request takes effect only after
				// the next entry has been taken and written. An interrupt is logged and the loop
				// continues.
				LogEntry entry = logQueue.take();

				// Start writing to file after first item from queue.
				if (printWriter == null) {
					final String appName = (SyncApplication.getAppContext().getResources().getString(R.string.PRODUCT_NAME)).replace(" ", "_");

					// The file name becomes "<logDir>/<product name with spaces as
					// underscores>_<suffix>.log".
					final String filepath = String.format("%s/%s_%s.log", logDir, appName, Logger.getLogFileSuffix());

					try {
						writer = new FileWriter(filepath, true);

						if (writer != null) {
							printWriter = new PrintWriter(writer);

							Log.d("FileLogger", "Writer created");

							Logger.logFilePath = filepath;

						} else {
							Log.e("FileLogger", "Cannot create filewriter for log file.");
						}
					} catch (IOException e) {
						Log.e("FileLogger", "Cannot create log file: " + e.getMessage());
					}
				}

				// If opening failed, printWriter stays null, so each later entry retries the open
				// and is dropped if the open fails again.
				if (printWriter != null) {
					final String entryTime = formatter.format(new Date());

					// A line reads as "<time> D/Tag: message", where the level prints as its
					// constant name.
					printWriter.write(new StringBuilder(entryTime).append(" ").append(entry.getLevel()).append("/").append(entry.getTag()).append(": ")
							.append(entry.getMessage()).append("\n").toString());

					// If an exception is stored, print it out.
					if (entry.getThrowable() != null) {
						entry.getThrowable().printStackTrace(printWriter);
					}

					// The flush after each entry keeps the file current. PrintWriter swallows
					// IOExceptions, so checkError() is the only sign a write failed.
					printWriter.flush();

					if (printWriter.checkError()) {
						Log.e("FileLogger", "Cannot write to log file");
					}
				}

			} catch (InterruptedException e) {
				Log.e("FileLogger", "Cannot take item from log queue: " + e.toString());
			}
		}

		// Close the writer.
		if (printWriter != null) {
			printWriter.close();
			printWriter = null;
		}

		// Close the filewriter.
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				Log.d("FileLogger", "Exception while closing writer: " + e.getMessage());
			} catch (IllegalStateException e) {
				Log.d("FileLogger", "Illegal state while closing writer: " + e.getMessage());
			}
			writer = null;
		}

		Log.d("FileLogger", "Writer closed");
	}

	/**
	 * The volatile flag is read only at the top of the loop.
	 */
	public final void stop() {
		stopRequested = true;
	}
}
