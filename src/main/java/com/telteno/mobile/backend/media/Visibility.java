/*
 * Maps the server's visibility strings to constants.
 */
package com.telteno.mobile.backend.media;

public enum Visibility {

	VISIBLE("normal"),
	HIDDEN("hidden"),
	HIDDEN_INHERITED("hidden_inherited");

	private final String value_;

	Visibility(String value) {

		value_ = value;

	}

	/**
	 * Input is lowercased and trimmed, so " Hidden " gives HIDDEN. Null, empty or unknown values
	 * fall back to VISIBLE.
	 */
	public static Visibility fromValue(String value) {

		if (value != null && value.length() > 0) {

			value = value.toLowerCase().trim();

			for (Visibility element: Visibility.values()) {

				if (element.value_.equals(value)) {

					return element;

				}
			}
		}

		return Visibility.VISIBLE;

	}
}
