package com.telteno.mobile.backend.media;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of the content services: ISO 8601 in item and device metadata
 * ("2014-03-05T12:34:56Z", with optional fractions and offset), HTTP dates in headers
 * ("Wed, 05 Mar 2014 12:34:56 GMT").
 */
public final class DateParser {
	private static final String[] ISO_PATTERNS = {
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"
	};

	private DateParser() {
	}

	/**
	 * @return the date, or null for a null, empty or malformed text
	 */
	public static Date parse(String text) {
		try {
			return parseDate(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Parses an ISO 8601 date; "Z" or an offset with or without colon, fractions of any length.
	 */
	public static Date parseDate(String text) throws ParseException {
		if (text == null || text.length() == 0) {
			throw new ParseException("empty date", 0);
		}
		String s = text.trim();
		if (s.endsWith("Z")) {
			s = s.substring(0, s.length() - 1) + "+0000";
		} else if (s.length() > 6 && s.charAt(s.length() - 3) == ':'
				&& (s.charAt(s.length() - 6) == '+' || s.charAt(s.length() - 6) == '-')) {
			s = s.substring(0, s.length() - 3) + s.substring(s.length() - 2);
		}
		int dot = s.indexOf('.');
		if (dot > 0) {
			// Keep milliseconds only: ".5" becomes ".500", ".123456" becomes ".123".
			int end = dot + 1;
			while (end < s.length() && Character.isDigit(s.charAt(end))) {
				end++;
			}
			String fraction = (s.substring(dot + 1, end) + "000").substring(0, 3);
			s = s.substring(0, dot + 1) + fraction + s.substring(end);
		}
		for (int i = 0; i < ISO_PATTERNS.length; i++) {
			SimpleDateFormat format = new SimpleDateFormat(ISO_PATTERNS[i], Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			format.setLenient(false);
			try {
				return format.parse(s);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		throw new ParseException("unparseable date: " + text, 0);
	}

	public static Date parseHttpDate(String text) throws ParseException {
		return httpFormat().parse(text);
	}

	/**
	 * @return the date as an HTTP date
	 */
	public static String formatDate(Date date) {
		return httpFormat().format(date);
	}

	/**
	 * @return the current time as an HTTP date, the form of the server's Date header
	 */
	public static String currentDate() {
		return formatDate(new Date());
	}

	/**
	 * @return the current time in ISO 8601, UTC
	 */
	public static String formatCurrentTime() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	private static SimpleDateFormat httpFormat() {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}
}
