/*
 * Matches a file name against one content category by looking up the text after the name's last
 * dot in ContentTypeRegistry.
 */
package com.telteno.mobile.sync.backup.cache;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.ContentTypeRegistry;

final class ExtensionRule {
    private final ContentType category;

    public ExtensionRule(ContentType pCategory) {
        category = pCategory;
    }

    /**
     * Names without a dot never match. "a.tar.gz" is tested with "gz", and "file." is tested with
     * an empty extension.
     */
    public final boolean matches(final String pFileName) {
        int dotPos = pFileName.lastIndexOf('.');
        if (dotPos >= 0) {
            String ext = pFileName.substring(dotPos + 1);
            if (category == ContentTypeRegistry.getContentType(ext)) {
                return true;
            }
        }
        return false;
    }

    public final ContentType getCategory() {
        return category;
    }
}
