/*
 * Turns the selected FilterOption into an SQL condition and a localized title. setOption stores
 * the choice, which is ALL by default. appendSummary writes the matching condition and getSummary
 * returns the matching string. For ALL, both produce empty text, so the filter adds no condition
 * and no title.
 */
package com.telteno.mobile.sync;

import android.content.Context;

import com.telteno.mobile.sync.database.FilterBase;

public final class FileTypeFilter extends FilterBase {
    private FilterOption option;

    public FileTypeFilter() {
        option = FilterOption.FILTER_OPTION_ALL;
    }

    public final void setOption(FilterOption option2) {
        option = option2;
    }

    @Override
    public final void appendSummary(StringBuilder builder) {
        // The condition is built separately and appended to the caller's builder in one step; for
        // ALL, nothing is built.
        StringBuilder tempBuilder = new StringBuilder();
        switch (option) {
            case FILTER_OPTION_STARRED:
                // Matches the literal text "starred":"true" anywhere in the userMetadata JSON
                // text, for example in {"starred":"true"}.
                tempBuilder.append("userMetadata");
                tempBuilder.append(" LIKE '%");
                tempBuilder.append("\"starred\":\"true\"");
                tempBuilder.append("%'");
                break;
            case FILTER_OPTION_SHARED:
                // A row counts as shared only when shareCodes is present, is not the empty object
                // {} and is not the one-element array ["0"].
                tempBuilder.append("shareCodes");
                tempBuilder.append(" IS NOT NULL AND ");
                tempBuilder.append("shareCodes");
                tempBuilder.append(" <> '{}' AND ");
                tempBuilder.append("shareCodes");
                tempBuilder.append(" IS NOT '[\"0\"]'");
                break;
            case FILTER_OPTION_TRASHED:
                // Substring match of tags against a fixed marker string.
                tempBuilder.append("tags");
                tempBuilder.append(" LIKE '%");
                tempBuilder.append("***REMOVED***");
                tempBuilder.append("%'");
                break;
            case FILTER_OPTION_OFFLINE:
                // Only values above zero pass; zero, negative values and NULL are excluded.
                tempBuilder.append("offlinestate > 0");
                break;
            case FILTER_OPTION_ALL:

            default:
                break;
        }

        String whereClause = tempBuilder.toString();
        builder.append(whereClause);
    }

    @Override
    public final String getSummary(Context context) {
        // The cases use ordinal values, so they follow FilterOption's declaration order; inserting
        // or reordering constants there changes the title each option gets. Ordinal 0, ALL, falls
        // through to the empty default.
        switch (option.ordinal()) {
            case 1: // FILTER_OPTION_STARRED
                return context.getString(R.string.FILTERS_SELECT_FAVORITES_TITLE);
            case 2: // FILTER_OPTION_SHARED
                return context.getString(R.string.FILTERS_SELECT_SHARED_TITLE);
            case 3: // FILTER_OPTION_TRASHED
                return context.getString(R.string.ACCOUNT_DETAILS_FILES_IN_TRASH);
            case 4: // FILTER_OPTION_OFFLINE
                return context.getString(R.string.FILTERS_SELECT_LOCALS_TITLE);
            default:
                return "";
        }
    }
}
