/*
 * Database filter for items of unknown content type. Its clause selects rows whose contentType
 * equals the FILE_UNKNOWN code, and its summary is the localized "other" title.
 */
package com.telteno.mobile.sync;

import android.content.Context;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.ContentTypeRegistry;
import com.telteno.mobile.sync.database.FilterBase;

import java.util.ArrayList;
import java.util.List;

public final class UnknownContentTypeFilter extends FilterBase {
    private static String filterText;
    private static ArrayList filters = new ArrayList();

    static {
        for (String ext : (List<String>) ContentTypeRegistry.getFileExtensions()) {
            filters.add(ext);
        }
        // Built once when the class loads, as the parenthesised text (contentType = N), where N is
        // the FILE_UNKNOWN code. appendSummary appends it unchanged.
        StringBuilder clause = new StringBuilder("(");
        clause.append("contentType = ").append(ContentType.FILE_UNKNOWN.getCode());
        filterText = clause.append(")").toString();
    }

    @Override
    public final void appendSummary(StringBuilder builder) {
        builder.append(filterText);
    }

    @Override
    public final String getSummary(Context context) {
        return context.getString(R.string.FILTERS_SELECT_OTHER_TITLE);
    }
}
