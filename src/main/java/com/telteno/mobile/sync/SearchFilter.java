/*
 * Builds the WHERE condition for a free-text search over the media cache. setQuery stores the
 * text. When the text is part of the localized photos, videos or uploads folder name, setQuery
 * also picks a folder name to match. appendSummary then combines name, album and artist matching,
 * the optional folder match and a device-name match into one condition. The filter is active only
 * for a non-empty query, and appendSummary depends on the query and folder name that setQuery left
 * behind.
 */
package com.telteno.mobile.sync;

import android.content.Context;
import android.database.DatabaseUtils;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.database.FilterBase;
import com.telteno.mobile.sync.util.FileUtil;

public final class SearchFilter extends FilterBase {
    private String folderName;
    private String query;

    @Override
    public final boolean isEnabled() {
        // Null and empty queries disable the filter; appendSummary reads the stored query
        // directly.
        if (query == null || query.length() < 1) {
            return false;
        }
        return true;
    }

    protected final void setQuery(String query2) {
    	//Store the found query for using later 
    	query = query2;

    	// Lower-casing with the resource locale makes the containment checks below
    	// case-insensitive in that locale.
    	String photosString= SyncApplication.getAppContext().getString(R.string.FOLDER_NAME_FOR_PHOTOS).toLowerCase(SyncApplication.getResourceLocale());
    	String videosString= SyncApplication.getAppContext().getString(R.string.FOLDER_NAME_FOR_VIDEOS).toLowerCase(SyncApplication.getResourceLocale());
    	String uploadsString = SyncApplication.getAppContext().getString(R.string.FOLDER_NAME_FOR_UPLOADS).toLowerCase(SyncApplication.getResourceLocale());

    	// A null query leaves folderName as the previous call set it.
    	if (query != null)
    	{
    		// An empty query is contained in every name, so it selects the backup folder, although
    		// isEnabled reports false for it.
    		String queryLowercase = query.toLowerCase(SyncApplication.getResourceLocale());
    		
    		// The outer test uses only the localized names; the inner branches also accept the
    		// fixed English names, but only once the outer test has passed. Photos is checked
    		// first, so a query contained in both the photos and videos names picks the backup
    		// folder.
    		if (photosString.contains(queryLowercase) || videosString.contains(queryLowercase) || uploadsString.contains(queryLowercase)) {
                if ((SyncApplication.getAppContext().getString(R.string.FOLDER_NAME_FOR_PHOTOS).toLowerCase(SyncApplication.getResourceLocale()).contains(query.toLowerCase(SyncApplication.getResourceLocale()))) ||
						(FileUtil.getBackupFolderName().toLowerCase(SyncApplication.getResourceLocale()).contains(query.toLowerCase(SyncApplication.getResourceLocale())))) {
                    folderName = FileUtil.getBackupFolderName();
                } else if ((SyncApplication.getAppContext().getString(R.string.FOLDER_NAME_FOR_VIDEOS).toLowerCase(SyncApplication.getResourceLocale()).contains(query.toLowerCase(SyncApplication.getResourceLocale()))) ||
							("Videos".toLowerCase(SyncApplication.getResourceLocale()).contains(query.toLowerCase(SyncApplication.getResourceLocale())))) {
                	// For example, if the localized videos name is Videos and the query is vid,
                	// and the photos and backup names lack vid, folderName becomes Videos.
                	folderName = "Videos";
                } else if ((SyncApplication.getAppContext().getString(R.string.FOLDER_NAME_FOR_UPLOADS).toLowerCase(SyncApplication.getResourceLocale()).contains(query.toLowerCase(SyncApplication.getResourceLocale()))) ||
                        ("Uploads").toLowerCase(SyncApplication.getResourceLocale()).contains(query.toLowerCase(SyncApplication.getResourceLocale()))) {
                	folderName = "Uploads";
                } else {
                	//Don't search folder names if query doesn't contain the above pattern
                    folderName = null;
            	}
    		} else {
    			folderName = null;
    		}
    	}
    }

    @Override
    public final void appendSummary(StringBuilder builder) {
        // sqlEscapeString wraps the text in single quotes and doubles any inner ones. For example,
        // it's becomes 'it''s', is trimmed to it''s, and is embedded as LIKE '%it''s%'.
        String escapedQuery = DatabaseUtils.sqlEscapeString(query);
        // A row named Web whose parent is /me/files/devices is left out; a row that differs in
        // either field passes.
        builder.append("(");
        builder.append("name");
        builder.append(" != '");
        builder.append("Web");
        builder.append("'");
        builder.append(" OR ");
        builder.append("parent");
        builder.append(" != '");
        builder.append("/me/files/devices");
        builder.append("'");
        builder.append(")");
        builder.append(" AND ");
        builder.append("(");
        builder.append("(");
        // This extra parenthesis groups the three LIKE tests with the folder clause. The last of
        // the three closing parentheses after the slash count closes it.
        if (folderName != null) {
            builder.append("(");
        }
        builder.append("album");
        builder.append(" LIKE '%");
        // The escaped query without the quotes added by sqlEscapeString
        builder.append(escapedQuery.substring(1, escapedQuery.length() - 1));
        builder.append("%'");
        builder.append(" OR ");
        builder.append("artist");
        builder.append(" LIKE '%");
        builder.append(escapedQuery.substring(1, escapedQuery.length() - 1));
        builder.append("%'");
        builder.append(" OR ");
        builder.append("name");
        builder.append(" LIKE '%");
        builder.append(escapedQuery.substring(1, escapedQuery.length() - 1));
        builder.append("%'");
        if (folderName != null) {
            builder.append(" OR (");
            builder.append("name");
            builder.append(" LIKE '%");
            // At this point, folderName is the backup folder name, Videos or Uploads.
            builder.append(folderName);
            builder.append("%'");
            builder.append(" AND (");
            builder.append("contentType");
            builder.append(" = ");
            builder.append(ContentType.FOLDER.getCode());
            builder.append(" AND ");
            builder.append("parent");
            builder.append(" NOT LIKE '");
            builder.append("/files/devices/%/Uploads'");
            builder.append(" AND ");
            builder.append("parent");
            builder.append(" NOT LIKE '");
            builder.append("/files/devices/Web')");
            // Slashes are counted as the length minus the length without slashes. For example,
            // /files/devices/x gives 16 - 13 = 3 and passes.
            builder.append(" AND ");
            // Only folders whose parent path has exactly three slashes
            builder.append("(SELECT LENGTH(parent) - LENGTH(REPLACE(parent, '/', '')) = 3)))");
        }
        // Closes the search-text group; the device clause below is ORed with it.
        builder.append(")");
        builder.append(" OR (");
        // Matches device rows whose deviceDatafolder is devices/ followed by the row's own name
        // (for example, name abc with devices/abc) and whose deviceName contains the query or,
        // when set, folderName.
        builder.append("deviceDatafolder");
        builder.append(" = 'devices/' ||");
        builder.append("name");
        builder.append(" AND (");
        builder.append("deviceName");
        builder.append(" LIKE '%");
        builder.append(escapedQuery.substring(1, escapedQuery.length() - 1));
        builder.append("%'");
        if (folderName != null) {
            builder.append(" OR ");
            builder.append("deviceName");
            builder.append(" LIKE '%");
            builder.append(folderName);
            builder.append("%'");
        }
        // Closes the deviceName group, the device clause and the group opened right after AND.
        builder.append(")))");
    }

    @Override
    public final String getSummary(Context context) {
        return context.getResources().getString(R.string.FILTER_SEARCH_SEARCH_RESULTS_TITLE_ANDROID);
    }
}
