/*
 * Limits results to one device folder. The filter is enabled exactly while a folder is set, and
 * disabling it drops the folder.
 */
package com.telteno.mobile.sync;

import android.content.Context;

import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.sync.database.FilterBase;

import junit.framework.Assert;

public final class FolderFilter extends FilterBase {

    private DeviceFolder folder;

    public final void setFolder(DeviceFolder folder) {
        this.folder = folder;
    }

    @Override
    public final boolean isEnabled() {
        return folder != null;
    }

    @Override
    public final void setEnabled(boolean enabled) {
        // setEnabled(true) changes nothing; only setFolder can enable the filter.
        if (!enabled) {
            this.folder = null;
        }
    }

    @Override
    public final void appendSummary(StringBuilder builder) {
        // Callers must check isEnabled first, since a null folder fails this assertion.
        Assert.assertNotNull(folder);
        builder.append("(");
        builder.append("dataFolder");
        builder.append(" = '");
        // Single quotes are doubled to keep the SQL literal intact; for example, a'b is written as
        // 'a''b'.
        builder.append(folder.getDataFolder().replace("'", "''"));
        builder.append("')");
    }

    @Override
    public final String getSummary(Context context) {
        // Like appendSummary, this needs a folder to be set.
        return folder.getName();
    }
}
