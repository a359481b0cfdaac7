/*
 * Base for parsed media streams, holding the shared JSON keys, the validation messages and the
 * scheme prefixes each subclass checks. parseStreams turns a JSON array into VideoStream and
 * AudioStream objects, skipping entries that fail.
 */
package com.telteno.mobile.sync.stream;

import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class StreamDetails {
	/**
	 * Fixed at PROGRESSIVE, so subclass constructors apply the progressive format and http:
	 * checks.
	 */
	protected static final DeliveryMethod defaultDelivery = DeliveryMethod.PROGRESSIVE;

	static final String FORMAT_PROGRESSIVE = "progressive";
	static final String FORMAT_LIVE = "live";

	static final String INVALID_PROGRESSIVE_VIDEO_FORMAT = "Not a progressive video stream object.";
	static final String INVALID_PROGRESSIVE_AUDIO_FORMAT = "Not a progressive audio stream object.";

	static final String INVALID_LIVE_VIDEO_FORMAT = "Not a live video stream object.";
	static final String INVALID_LIVE_AUDIO_FORMAT = "Not a live audio stream object.";

	static final String INVALID_URL_FOR_PROGRESSIVE_VIDEO = "Progressive video streaming possible only with http -urls.";
	static final String INVALID_URL_FOR_PROGRESSIVE_AUDIO = "Progressive audio streaming possible only with http -urls.";

	static final String INVALID_URL_FOR_LIVE_VIDEO = "Live video streaming possible only with https -urls.";
	static final String INVALID_URL_FOR_LIVE_AUDIO = "Live audio streaming possible only with https -urls.";

	static final String FORMAT_TAG = "format";
	static final String URL_TAG = "url";

	static final String URL_PREFIX_PROGRESSIVE = "http:";
	static final String URL_PREFIX_LIVE = "https:";
	static final String BITRATE_TAG = "bitrate";

	public abstract String getUrl();

	/**
	 * Never returns null: a null or empty array yields an empty list, and bad entries are logged
	 * and left out, so the result can be shorter than the input.
	 */
	public static List parseStreams(final JSONArray jsonStreams) {
		ArrayList streamSet = new ArrayList();

		if (jsonStreams != null && jsonStreams.length() != 0) {
			for (int i = 0; i < jsonStreams.length(); i++) {
				StreamDetails stream = null;
				try {
					JSONObject jsonObject = jsonStreams.getJSONObject(i);

					// optInt gives 0 for a missing width, so only entries with a positive width
					// are parsed as video; everything else is tried as audio.
					if (jsonObject.optInt(VideoStream.WIDTH_TAG) > 0) {
						try {
							stream = new VideoStream(jsonObject);
						} catch (StreamParseException e) {
							Logger.debug("StreamDetails", "Video stream parsing failed: " + e.getMessage());
						}
					} else {
						try {
							stream = new AudioStream(jsonObject);
						} catch (StreamParseException e) {
							Logger.debug("StreamDetails", "Audio stream parsing failed: " + e.getMessage());
						}
					}
				} catch (JSONException e) {
					// A JSONException, such as a non-object element or a missing required field,
					// skips just this element.
					Logger.debug("StreamDetails", e.getMessage());
				}

				if (stream != null) {
					streamSet.add(stream);
				}
			}
		}

		return streamSet;
	}
}
