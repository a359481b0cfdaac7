/*
 * Parses one audio stream entry from JSON, checking its format and URL scheme against the default
 * delivery method, and chooses the highest-bitrate audio stream from a parsed list.
 */
package com.telteno.mobile.sync.stream;

import com.telteno.mobile.sync.util.Logger;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class AudioStream extends StreamDetails {

	private static final String TAG = "AudioStreamDetails";

	private final int bitRate;
	private final String format;
	private final String url;

	public AudioStream(final JSONObject json) throws StreamParseException, JSONException {
		this.format = json.getString(FORMAT_TAG);
		this.url = json.getString(URL_TAG);

		// With progressive delivery the format must be "progressive" in any letter case and the
		// URL must begin with "http:", so an "https:" URL is rejected.
		if (StreamDetails.defaultDelivery.equals(DeliveryMethod.PROGRESSIVE)) {
			if (!this.format.equalsIgnoreCase(StreamDetails.FORMAT_PROGRESSIVE)) {
				throw new StreamParseException(StreamDetails.INVALID_PROGRESSIVE_AUDIO_FORMAT);
			} else if (!this.url.startsWith(StreamDetails.URL_PREFIX_PROGRESSIVE)) {
				throw new StreamParseException(StreamDetails.INVALID_URL_FOR_PROGRESSIVE_AUDIO);
			}
		} else {
			if (!this.format.equalsIgnoreCase(StreamDetails.FORMAT_LIVE)) {
				throw new StreamParseException(StreamDetails.INVALID_LIVE_AUDIO_FORMAT);
			} else if (!this.url.startsWith(StreamDetails.URL_PREFIX_LIVE)) {
				throw new StreamParseException(StreamDetails.INVALID_URL_FOR_LIVE_AUDIO);
			}

		}

		// A missing or non-numeric bitrate becomes 0 rather than failing the parse.
		this.bitRate = json.optInt(AudioStream.BITRATE_TAG);

		Logger.debug(AudioStream.TAG, "Parsed audio stream with bit rate: " + this.bitRate + ", format: " + this.format);
	}

	@Override
	public final String getUrl() {
		return this.url;
	}

	/**
	 * Non-audio entries are skipped, and null means there was no audio stream. The first audio
	 * stream is taken even at bitrate 0, and only a strictly higher one replaces it, e.g. 64, 128,
	 * 128 keeps the first 128.
	 */
	public static AudioStream selectAudioStream(final List streams) {
		int bitMax = 0;
		AudioStream target = null;

		Iterator i = streams.iterator();
		while (i.hasNext()) {
			StreamDetails s = (StreamDetails) i.next();

			if (s instanceof AudioStream) {
				AudioStream a = (AudioStream) s;

				Logger.debug(AudioStream.TAG, "Audio stream candidate bit rate: " + a.bitRate);

				if (target == null || a.bitRate > bitMax) {
					target = a;
					bitMax = a.bitRate;
				}
			}
		}

		if (target != null) {
			Logger.debug(AudioStream.TAG, "Selected audio bit rate: " + target.bitRate);
		}

		return target;
	}
}
