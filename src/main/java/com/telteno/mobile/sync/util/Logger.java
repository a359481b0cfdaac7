package com.telteno.mobile.sync.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.telteno.mobile.sync.SyncApplication;

import java.io.File;
import java.io.FileFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The application logger. Every entry goes to the Android log; while diagnostics are recorded
 * (file logging), entries are also queued to a FileLogWorker that appends them to the log file in
 * the app's external files folder.
 */
public final class Logger {
	/** Path of the log file being written, published by FileLogWorker once the file is open. */
	static String logFilePath;

	private static volatile boolean verbose = false;
	private static String logFileSuffix = null;
	private static volatile BlockingQueue<LogEntry> logQueue = null;
	private static FileLogWorker worker = null;
	private static File logDir = null;

	private Logger() {
	}

	public static void debug(String tag, String message) {
		write(LogLevel.D, tag, message, null);
	}

	public static void debug(String tag, String message, Throwable throwable) {
		write(LogLevel.D, tag, message, throwable);
	}

	public static void d(String tag, String message) {
		write(LogLevel.D, tag, message, null);
	}

	public static void log(String tag, String message) {
		write(LogLevel.D, tag, message, null);
	}

	public static void info(String tag, String message) {
		write(LogLevel.I, tag, message, null);
	}

	public static void info(String tag, String message, Throwable throwable) {
		write(LogLevel.I, tag, message, throwable);
	}

	public static void warn(String tag, String message) {
		write(LogLevel.W, tag, message, null);
	}

	public static void warn(String tag, String message, Throwable throwable) {
		write(LogLevel.W, tag, message, throwable);
	}

	public static void warning(String tag, String message) {
		write(LogLevel.W, tag, message, null);
	}

	public static void error(String tag, String message) {
		write(LogLevel.E, tag, message, null);
	}

	public static void error(String tag, String message, Throwable throwable) {
		write(LogLevel.E, tag, message, throwable);
	}

	public static void error(String tag, Throwable throwable) {
		write(LogLevel.E, tag, String.valueOf(throwable), throwable);
	}

	public static void e(String tag, String message) {
		write(LogLevel.E, tag, message, null);
	}

	public static void logError(String tag, Exception exception) {
		write(LogLevel.E, tag, String.valueOf(exception), exception);
	}

	public static void logException(String tag, String message, Throwable throwable) {
		write(LogLevel.E, tag, message, throwable);
	}

	/**
	 * Verbose entries are written only after setVerbose(true).
	 */
	public static void verbose(String tag, String message) {
		if (verbose) {
			write(LogLevel.V, tag, message, null);
		}
	}

	/**
	 * Logs the name of the calling method as a verbose entry.
	 */
	public static void trace(String tag) {
		if (verbose) {
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			write(LogLevel.V, tag, stack.length > 3 ? stack[3].getMethodName() : "trace", null);
		}
	}

	/**
	 * Hides the query and fragment of a URL, which may carry tokens or user names.
	 */
	public static String sanitize(String url) {
		if (url == null) {
			return null;
		}
		int end = url.length();
		int query = url.indexOf('?');
		int fragment = url.indexOf('#');
		if (query >= 0) {
			end = query;
		}
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		return end < url.length() ? url.substring(0, end) + "?..." : url;
	}

	/**
	 * The stack trace as text; "" for no throwable, as callers broadcast errors without a cause.
	 */
	public static String getStackTrace(Throwable throwable) {
		if (throwable == null) {
			return "";
		}
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * True when extra debug output is wanted: verbose logging is on or diagnostics are recorded.
	 */
	public static boolean isDebugEnabled() {
		return verbose || logQueue != null;
	}

	public static void setVerbose(boolean enabled) {
		verbose = enabled;
	}

	/**
	 * Sets the folder of the log files from the given context.
	 */
	public static synchronized void init(Context context) {
		logDir = getLogDir(context);
	}

	/**
	 * Starts recording diagnostics to the log file, or stops it and closes the file.
	 */
	public static synchronized void setEnabled(boolean enabled) {
		if (enabled) {
			enableFileLogging();
		} else if (worker != null) {
			worker.stop();
			// The worker sees the stop flag only after its next entry.
			logQueue.add(new LogEntry(LogLevel.I, "Logger", "File logging stopped", null));
			worker = null;
			logQueue = null;
		}
	}

	/**
	 * Starts file logging into the app's external files folder. A second call is ignored.
	 */
	public static synchronized void enableFileLogging() {
		if (worker != null) {
			return;
		}
		if (logDir == null) {
			logDir = getLogDir(SyncApplication.getAppContext());
		}
		if (logDir == null) {
			Log.w("Logger", "No folder for the log file");
			return;
		}
		logFileSuffix = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		BlockingQueue<LogEntry> queue = new LinkedBlockingQueue<LogEntry>();
		worker = new FileLogWorker(logDir.getAbsolutePath(), queue);
		logQueue = queue;
		Thread thread = new Thread(worker, "FileLogWorker");
		thread.setDaemon(true);
		thread.start();
		Log.d("Logger", "File logging enabled");
	}

	public static boolean isEnabled() {
		return logQueue != null;
	}

	public static boolean isLogging() {
		return logQueue != null;
	}

	public static boolean isLoggingEnabled() {
		return logQueue != null;
	}

	/**
	 * The end of the log file name: the time file logging was enabled, so each recording has its
	 * own file.
	 */
	static synchronized String getLogFileSuffix() {
		return logFileSuffix;
	}

	/**
	 * The log file last written, or the newest one in the log folder; null when there is none.
	 */
	public static File getLogFile() {
		String path = logFilePath;
		if (path != null && new File(path).exists()) {
			return new File(path);
		}
		List<File> files = getLogFiles();
		return files.isEmpty() ? null : files.get(files.size() - 1);
	}

	public static String getLogFileName() {
		File file = getLogFile();
		return file != null ? file.getName() : "";
	}

	/**
	 * The log files in the log folder, oldest first.
	 */
	public static synchronized List<File> getLogFiles() {
		List<File> result = new ArrayList<File>();
		File dir = logDir != null ? logDir : getLogDir(SyncApplication.getAppContext());
		File[] files = dir != null ? dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile() && file.getName().endsWith(".log");
			}
		}) : null;
		if (files != null) {
			result.addAll(Arrays.asList(files));
			Collections.sort(result, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					return Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
				}
			});
		}
		return result;
	}

	public static Uri[] getLogUris() {
		List<File> files = getLogFiles();
		Uri[] uris = new Uri[files.size()];
		for (int i = 0; i < uris.length; i++) {
			uris[i] = Uri.fromFile(files.get(i));
		}
		return uris;
	}

	/**
	 * The names and total size of the log files, e.g. "App_1.log (12 KB)".
	 */
	public static String getLogSummary() {
		StringBuilder names = new StringBuilder();
		long size = 0;
		for (File file : getLogFiles()) {
			if (names.length() > 0) {
				names.append(", ");
			}
			names.append(file.getName());
			size += file.length();
		}
		return names.append(" (").append((size + 1023) / 1024).append(" KB)").toString();
	}

	/**
	 * Deletes every log file except the one being written.
	 */
	public static synchronized void clearLogs() {
		for (File file : getLogFiles()) {
			if (logQueue == null || !file.getAbsolutePath().equals(logFilePath)) {
				if (!file.delete()) {
					Log.w("Logger", "Could not delete " + file);
				}
			}
		}
		if (logQueue == null) {
			logFilePath = null;
		}
	}

	private static File getLogDir(Context context) {
		if (context == null) {
			return null;
		}
		File dir = context.getExternalFilesDir(null);
		return dir != null ? dir : context.getFilesDir();
	}

	private static void write(LogLevel level, String tag, String message, Throwable throwable) {
		String text = message != null ? message : "null";
		switch (level) {
		case V:
			Log.v(tag, text, throwable);
			break;
		case D:
			Log.d(tag, text, throwable);
			break;
		case I:
			Log.i(tag, text, throwable);
			break;
		case W:
			Log.w(tag, text, throwable);
			break;
		default:
			Log.e(tag, text, throwable);
			break;
		}
		BlockingQueue<LogEntry> queue = logQueue;
		if (queue != null) {
			queue.add(new LogEntry(level, tag, text, throwable));
		}
	}
}
