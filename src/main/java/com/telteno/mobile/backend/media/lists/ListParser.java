/*
 * Builds a ListInfo from a list's JSON object.
 */
package com.telteno.mobile.backend.media.lists;

import com.telteno.mobile.backend.media.DateParser;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a list's JSON (<code>key, name, server_created_date</code>).
 */
public final class ListParser {

	private ListParser() {
	}

	/**
	 * key and server_created_date are required, since getString throws JSONException when they are
	 * absent. name defaults to an empty string, and a malformed date throws ParseException.
	 */
	public static ListInfo parseList(JSONObject json) throws JSONException, ParseException {
		return new ListInfo(json.getString("key"), json.optString("name"),
				DateParser.parseDate(json.getString("server_created_date")));
	}
}
