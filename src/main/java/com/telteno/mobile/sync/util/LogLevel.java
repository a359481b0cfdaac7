/*
 * Log levels whose constant names are written into each log line.
 */
package com.telteno.mobile.sync.util;

enum LogLevel {
	V, D, W, E, I
}
