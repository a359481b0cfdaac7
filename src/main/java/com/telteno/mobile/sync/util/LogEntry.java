/*
 * Carries one log call's level, tag, message and optional throwable, all set once at construction,
 * from the producer through the queue to the file worker.
 */
package com.telteno.mobile.sync.util;

final class LogEntry {
	private final LogLevel level;
	private final String tag;
	private final String message;
	private final Throwable throwable;

	LogEntry(LogLevel logLevel, String logTag, String logMessage, Throwable logThrowable) {
		level = logLevel;
		tag = logTag;
		message = logMessage;
		throwable = logThrowable;
	}

	final LogLevel getLevel() {
		return level;
	}

	final String getTag() {
		return tag;
	}

	final String getMessage() {
		return message;
	}

	/**
	 * A null throwable means no stack trace is written after the entry's line.
	 */
	public final Throwable getThrowable() {
		return throwable;
	}
}
