/*
 * Search option that is always active and excludes the Web device folder from results through a
 * SQL condition.
 */
package com.telteno.mobile.sync;

import android.content.Context;
import android.database.DatabaseUtils;

import com.telteno.mobile.sync.database.Summarizable;

final class WebDeviceFilter implements Summarizable
{
    /**
     * Always true, and setEnabled ignores its argument, so SearchFilters' default option can never
     * be switched off.
     */
    @Override
    public final boolean isEnabled()
    {
        return true;
    }

    @Override
    public final void setEnabled(boolean flag)
    {
    }

    /**
     * IF (PARENT || '/' || NAME <> /me/files/devices/Web)
     */
    @Override
    public final void appendSummary(StringBuilder builder)
    {
        builder.append("parent");
        builder.append("||'/'||");
        builder.append("name");
        builder.append("<>");
        // sqlEscapeString wraps the path in single quotes and escapes any quotes inside it.
        builder.append(DatabaseUtils.sqlEscapeString("/me/files/devices/Web"));
    }

    @Override
    public final String getSummary(Context context)
    {
        return context.getString(R.string.WEB_DEVICE_FOLDER_NAME_TITLE);
    }
}
