/*
 * Parses one video stream entry from JSON with the same delivery checks as audio, and picks the
 * stream best suited to the device display. Selection prefers the largest stream that fits the
 * screen and falls back to the smallest oversized one.
 */
package com.telteno.mobile.sync.stream;

import android.util.DisplayMetrics;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoStream extends StreamDetails {
	private static final String TAG = "VideoStreamDetails";

	private final int width;
	private final int height;
	private final String format;
	private final String url;
	static final String WIDTH_TAG = "width";
	static final String HEIGHT_TAG = "height";

	public VideoStream(final JSONObject json) throws StreamParseException, JSONException {

		this.format = json.getString(FORMAT_TAG);
		this.url = json.getString(URL_TAG);

		if (StreamDetails.defaultDelivery.equals(DeliveryMethod.PROGRESSIVE)) {
			if (!this.format.equalsIgnoreCase(StreamDetails.FORMAT_PROGRESSIVE)) {
				throw new StreamParseException(StreamDetails.INVALID_PROGRESSIVE_VIDEO_FORMAT);
			} else if (!this.url.startsWith(StreamDetails.URL_PREFIX_PROGRESSIVE)) {
				throw new StreamParseException(StreamDetails.INVALID_URL_FOR_PROGRESSIVE_VIDEO);
			}
		} else {
			if (!this.format.equals(StreamDetails.FORMAT_LIVE)) {
				throw new StreamParseException(StreamDetails.INVALID_LIVE_VIDEO_FORMAT);
			} else if (!this.url.startsWith(StreamDetails.URL_PREFIX_LIVE)) {
				throw new StreamParseException(StreamDetails.INVALID_URL_FOR_LIVE_VIDEO);
			}
		}

		// Width and height are required; getInt throws JSONException when either is absent, which
		// parseStreams treats as a skipped entry.
		this.width = json.getInt(WIDTH_TAG);
		this.height = json.getInt(HEIGHT_TAG);

		Logger.debug(VideoStream.TAG, "Parsed video stream with resolution: w:" + this.width + ", h:" + this.height
				+ ", f:" + this.format);
	}

	@Override
	public final String getUrl() {
		return this.url;
	}

	/**
	 * Compares longer sides only, so 1280x720 and 720x1280 count as equal.
	 */
	private boolean isLargerThan(final VideoStream other) {
		return Math.max(this.width, this.height) > Math.max(other.width, other.height);
	}

	public static VideoStream selectVideoStream(final List streams) {
		VideoStream target = null;
		VideoStream lastResort = null;

		// Display size comes from the current metrics, so portrait and landscape give different
		// fits.
		DisplayMetrics metrics = SyncApplication.getAppContext().getResources().getDisplayMetrics();

		Logger.debug(VideoStream.TAG, "Device display size is w:" + metrics.widthPixels + ", h:" + metrics.heightPixels);

		Iterator i = streams.iterator();
		while (i.hasNext()) {
			StreamDetails d = (StreamDetails) i.next();

			if (d instanceof VideoStream) {
				VideoStream v = (VideoStream) d;
				Logger.debug(VideoStream.TAG, "Video stream candidate resolution: w:" + v.width + ", h:" + v.height);

				// A stream fits only if both sides are within the matching display sides, e.g. on
				// a 1080x1920 display, 1920x1080 is oversized while 1280x720 fits.
				if (v.width > metrics.widthPixels || v.height > metrics.heightPixels) {
					// too large for the display: remember the smallest one as a fallback
					if (target == null && (lastResort == null || lastResort.isLargerThan(v))) {
						lastResort = v;
					}
				} else if (target == null || v.isLargerThan(target)) {
					// Among fitting streams the largest longer side wins, and ties keep the
					// earlier one.
					target = v;
				}
			}
		}

		// If nothing fits, the smallest oversized stream is used, e.g. 1920x1080 over 3840x2160;
		// null means the list held no video.
		if (target == null && lastResort != null) {
			Logger.debug(VideoStream.TAG, "Trying smallest available video: w:" + lastResort.width + ", h:"
					+ lastResort.height);
			target = lastResort;
		} else if (target != null) {
			Logger.debug(VideoStream.TAG, "Selected video w: " + target.width + ", h: " + target.height);
		}

		return target;
	}
}
