/*
 * Classifies file names with an ordered list of ExtensionRules, one per category added.
 * BackupFolder uses it to decide which files it accepts.
 */
package com.telteno.mobile.sync.backup.cache;

import com.telteno.mobile.backend.media.ContentType;

import java.util.Iterator;
import java.util.LinkedList;

public final class FileTypeFilter {
    private final LinkedList filters;

    public FileTypeFilter() {
        filters = new LinkedList();
    }

    public final void addFilter(ContentType pCategory) {
        filters.add(new ExtensionRule(pCategory));
    }

    /**
     * An empty filter accepts every name. Otherwise a name is accepted only when categoryOf
     * returns something other than FILE_UNKNOWN.
     */
    public final boolean accepts(final String pFileName) {
        return filters.isEmpty() || categoryOf(pFileName) != ContentType.FILE_UNKNOWN;
    }

    /**
     * Rules are tried in insertion order and the first match wins. With no match or no rules, the
     * result is FILE_UNKNOWN.
     */
    public final ContentType categoryOf(final String pFileName) {
        ContentType category = ContentType.FILE_UNKNOWN;
        for (final Iterator it = filters.iterator(); it.hasNext(); ) {
            ExtensionRule rule = (ExtensionRule) it.next();
            if (rule.matches(pFileName)) {
                category = rule.getCategory();
                break;
            }
        }
        return category;
    }
}
