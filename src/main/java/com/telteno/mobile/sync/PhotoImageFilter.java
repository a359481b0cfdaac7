/*
 * Filters content down to images. Its static setup builds a query condition on the image content
 * type code. appendSummary writes that condition into the caller's builder, and getSummary returns
 * the localized label for the filter.
 */
package com.telteno.mobile.sync;

import android.content.Context;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.ContentTypeRegistry;
import com.telteno.mobile.sync.database.FilterBase;

import java.util.ArrayList;
import java.util.List;

public final class PhotoImageFilter extends FilterBase {

	private static ArrayList imageFiles = new ArrayList();
	private static String filterQuery;

	static {
		// Collects every registered extension whose content type is MEDIA_IMAGE.
		for (String fileName : (List<String>) ContentTypeRegistry.getFileExtensions()) {
			ContentType contentType = ContentTypeRegistry.getContentType(fileName);
			if(contentType == ContentType.MEDIA_IMAGE) {
				imageFiles.add(fileName);
			}
		}

		StringBuilder sb = new StringBuilder("(");
		// For an image code c, the resulting condition is the text (contentType = c).
		sb.append("contentType = ").append(ContentType.MEDIA_IMAGE.getCode());
		sb.append(")");
		filterQuery = sb.toString();
	}

	@Override
	public final void appendSummary(final StringBuilder sb) {
		sb.append(filterQuery);
	}

	@Override
	public final String getSummary(final Context context) {
		return context.getString(R.string.FILTERS_SELECT_PHOTOS_TITLE);
	}

}
