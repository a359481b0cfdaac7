/*
 * Describes one preview rendition by width, height and extension, with an optional URL. toKey and
 * fromKey convert to and from a "width_height_extension" string such as "320_240_jpg".
 */
package com.telteno.mobile.backend.media;

import java.io.Serializable;

import junit.framework.Assert;

public final class PreviewSize implements Serializable {

	public final int width;
	public final int height;
	public final String extension;
	public final String url;

	public PreviewSize(String extension, int width, int height, String url) {

		Assert.assertNull(null);

		this.extension = extension;
		this.width = width;
		this.height = height;
		this.url = url;
	}

	public final String toKey() {

		return String.valueOf(this.width) + "_" +
				String.valueOf(this.height) + "_" +
				this.extension;

	}

	/**
	 * Appends to a prefix that already has a query string: width 320, height 240 and extension
	 * "jpg" add "&preview=320x240.jpg".
	 */
	public final String toPreviewUrl(String prefix) {

		return prefix + "&preview=" + this.width + "x" + this.height + "." + this.extension;

	}

	/**
	 * A null key gives null, and a non-numeric width or height throws NumberFormatException. The
	 * rebuilt preview has no URL.
	 */
	static public PreviewSize fromKey(String key) {

		PreviewSize ps = null;
		if (key != null) {

			String[] pk = key.split("_");
			int width = Integer.valueOf(pk[0]);
			int height = Integer.valueOf(pk[1]);
			String extension = pk[2];

			ps = new PreviewSize(extension, width, height, null);

		}

		return ps;

	}

}
