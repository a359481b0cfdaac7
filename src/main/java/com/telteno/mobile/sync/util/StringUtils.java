package com.telteno.mobile.sync.util;

import android.content.Context;
import android.text.format.Formatter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * String helpers for paths, file names, keys and sizes.
 */
public final class StringUtils {
	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

	private StringUtils() {
	}

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * True for null, empty or whitespace only.
	 */
	public static boolean isBlank(String value) {
		return value == null || value.trim().length() == 0;
	}

	public static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}

	/**
	 * The last segment of a slash-separated path.
	 */
	public static String getFileName(String path) {
		int slash = path.lastIndexOf('/');
		return slash >= 0 ? path.substring(slash + 1) : path;
	}

	/**
	 * The path without its last segment: "/a/b" gives "/a", "/a" gives "/".
	 */
	public static String getParentPath(String path) {
		int slash = path.lastIndexOf('/');
		if (slash > 0) {
			return path.substring(0, slash);
		}
		return slash == 0 ? "/" : "";
	}

	/**
	 * The extension of the last path segment without the dot; "" when there is none.
	 */
	public static String getExtension(String path) {
		String name = getFileName(path);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(dot + 1) : "";
	}

	/**
	 * The path without the extension of its last segment: "/a/b.jpg" gives "/a/b".
	 */
	public static String removeExtension(String path) {
		String extension = getExtension(path);
		return extension.length() > 0 ? path.substring(0, path.length() - extension.length() - 1) : path;
	}

	public static String getBaseName(String path) {
		return removeExtension(path);
	}

	/**
	 * The title of an item: the last segment of its name, with the extension (callers take the
	 * file type, the shared file's name and cache file names from it).
	 */
	public static String toTitle(String name) {
		return name == null ? null : getFileName(name);
	}

	/**
	 * The key that ContentTypeRegistry knows a file's type by: its lower-case extension.
	 */
	public static String toContentKey(String name) {
		return getExtension(name).toLowerCase(Locale.US);
	}

	/**
	 * The numeric id that ends a path, e.g. a list item's.
	 */
	public static long toLong(String path) {
		return Long.parseLong(getFileName(path));
	}

	/**
	 * A key made safe for one URL path segment.
	 */
	public static String encode(String key) {
		if (key == null) {
			return null;
		}
		try {
			return URLEncoder.encode(key, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String formatSize(Context context, long size) {
		return Formatter.formatFileSize(context, size);
	}

	/**
	 * The size in the largest unit that keeps it at 1 or more, e.g. 1536 with "##0.00" gives
	 * "1.50 KB".
	 */
	public static String formatSize(Context context, long size, DecimalFormat format) {
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return format.format(value) + " " + SIZE_UNITS[unit];
	}
}
