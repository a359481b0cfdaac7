/*
 * Restricts a media query to office and PDF documents. The static initializer builds one fixed SQL
 * condition when the class loads. appendSummary then appends that same text to the caller's WHERE
 * text every time.
 */
package com.telteno.mobile.sync;

import android.content.Context;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.ContentTypeRegistry;
import com.telteno.mobile.sync.database.FilterBase;

import java.util.ArrayList;
import java.util.Iterator;

public final class DocumentFilter extends FilterBase {
    private static ArrayList excludedTypes;
    private static String whereClause;

    static {
        excludedTypes = new ArrayList();
        Iterator iterator = ContentTypeRegistry.getTypeNames().iterator();
        while (iterator.hasNext()) {
            String c = (String) iterator.next();
            excludedTypes.add(c);
        }
        // Produces (contentType IN (a,b,c,d,e)) from the Excel, PowerPoint, Word, generic document
        // and PDF type codes, in that order. The codes are inserted without quoting.
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append("contentType");
        builder.append(" IN (");
        builder.append(ContentType.FILE_EXCEL.getCode());
        builder.append(",");
        builder.append(ContentType.FILE_POWERPOINT.getCode());
        builder.append(",");
        builder.append(ContentType.FILE_WORD.getCode());
        builder.append(",");
        builder.append(ContentType.FILE_DOCUMENT.getCode());
        builder.append(",");
        builder.append(ContentType.FILE_PDF.getCode());
        builder.append(")");
        builder.append(")");
        whereClause = builder.toString();
    }

    /**
     * Appends only the parenthesised condition, with no leading or trailing AND or OR.
     */
    @Override
    public final void appendSummary(StringBuilder builder) {
        builder.append(whereClause);
    }

    @Override
    public final String getSummary(Context context) {
        // The title is a fixed localized string that does not depend on the condition text.
        return context.getString(R.string.FILTERS_SELECT_DOCUMENTS_TITLE);
    }
}
