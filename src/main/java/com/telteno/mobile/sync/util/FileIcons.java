/*
 * Maps a media item's content type to a file-type icon, either as a loaded Drawable for grid cells
 * or as a bare resource id for the fullscreen view. A null item always gets the "other" icon. The
 * grid path first picks a resource id, then loads it through the shared cache, so repeat calls for
 * the same id return the same Drawable object. Folders are split into uploads, device and plain
 * folders, and list items into a few named filter lists. The fullscreen mapping covers fewer types
 * and does no loading or caching.
 */
package com.telteno.mobile.sync.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.DrawableIds;
import com.telteno.mobile.sync.R;

/**
 * Helper class to map content types to file type icons
 */
public abstract class FileIcons {
    /**
     * Keyed by drawable resource id and shared by every caller. Entries are never removed. A
     * cached Drawable is the same instance for every later lookup of its id, so any change made to
     * it without mutating first shows up wherever that icon is used.
     */
    private static final SparseArray drawableCache = new SparseArray();
    /**
     * Built once and used only for device folders, where it picks the icon resource from the media
     * item.
     */
    private static final DeviceIconMapper folderResolver =
            new DeviceIconMapper(DrawableIds.class, "ic_grid_filetype_folder_");

    /**
     * Returns null only if the resource lookup itself yields null.
     */
    public static Drawable getFileIcon(final ContentMedia selected, final Context context) {
        int resId;

        // A null item skips the type switch and takes the same "other" icon that unmatched types
        // get from the default branch.
        if (null==selected) {
            resId = R.drawable.ic_grid_filetype_other;
        } else {
            switch (selected.type) {
                case MEDIA_AUDIO:
                    resId = R.drawable.ic_grid_filetype_music;
                    break;

                case MEDIA_IMAGE:
                    resId = R.drawable.ic_grid_filetype_images;
                    break;

                case MEDIA_VIDEO:
                    resId = R.drawable.ic_grid_filetype_videos;
                    break;

                case FOLDER:
                    // The uploads check runs before the device-folder check, so a folder matching
                    // both gets the uploads icon.
                    if (selected.isUploadsFolder()){
                        resId = R.drawable.ic_grid_filetype_folder_uploads;
                    } else if (selected.isDeviceFolder()){
                        resId = folderResolver.getIconResource(selected);
                    } else {
                        resId = R.drawable.ic_grid_filetype_folder;
                    }
                    break;

                case MEDIA_PLAYLIST:
                    resId = R.drawable.ic_grid_filetype_playlist;
                    break;

                case FILE_DOCUMENT:
                    resId = R.drawable.ic_grid_filetype_documents;
                    break;

                case FILE_PRESENTATION:
                    resId = R.drawable.ic_grid_filetype_presentation;
                    break;

                case FILE_SPREADSHEET:
                    resId = R.drawable.ic_grid_filetype_spreadsheet;
                    break;

                case FILE_WEB:
                    resId = R.drawable.ic_grid_filetype_web;
                    break;

                case FILE_ARCHIVE:
                    resId = R.drawable.ic_grid_filetype_compressed;
                    break;

                case FILE_EMAIL:
                    resId = R.drawable.ic_grid_filetype_email;
                    break;

                case FILE_PDF:
                    resId = R.drawable.ic_grid_filetype_pdf;
                    break;

                case FILE_WORD:
                    resId = R.drawable.ic_grid_filetype_word;
                    break;

                case FILE_EXCEL:
                    resId = R.drawable.ic_grid_filetype_excel;
                    break;

                case FILE_POWERPOINT:
                    resId = R.drawable.ic_grid_filetype_powerpoint;
                    break;

                case FILE_SYSTEM:
                    resId = R.drawable.ic_grid_filetype_system;
                    break;

                // The collection icon is the fallback for every list.
                case FSIO_LIST:
                    resId = R.drawable.ic_grid_filetype_collection;
                    // Only filter lists whose path equals one of the three strings exactly,
                    // including case, get a special icon. For example, "/locallist/shared" gives
                    // the shared icon, while "/locallist/Shared" or a non-filter list keeps the
                    // collection icon.
                    if (selected.isFilterList()){
                        if (selected.path.equals("/locallist/favorites")){
                            resId = R.drawable.ic_grid_filetype_favorite;
                        } else if (selected.path.equals("/locallist/shared")){
                            resId = R.drawable.ic_grid_filetype_shared;
                        } else if (selected.path.equals("/locallist/offline")) {
                            resId = R.drawable.ic_grid_filetype_offline;
                        }
                    }
                    break;

                default:
                    resId = R.drawable.ic_grid_filetype_other;
                    break;
            }
        }

        // On a cache miss, the drawable is loaded from the context's resources and then kept for
        // the next caller.
        Drawable drawable = (Drawable) drawableCache.get(resId);
        if (null == drawable) {
            drawable = context.getResources().getDrawable(resId);
            // Null results are not stored, so a failed load is retried on the next call.
            if (null != drawable) {
                drawableCache.put(resId, drawable);
            }
        }
        return drawable;
    }

    /**
     * Returns a resource id rather than a Drawable, so nothing is cached here. Types without their
     * own case, such as FOLDER and FSIO_LIST, get the fullscreen "other" icon from the default
     * branch.
     */
    public static int getFullscreenIcon(final ContentMedia selected) {
        // A null item is mapped to FILE_UNKNOWN so the switch below never sees null. FILE_UNKNOWN
        // has no case, so it lands in the default branch.
        ContentType type =
                (null==selected) ?
                        ContentType.FILE_UNKNOWN :
                        selected.type;
        int resId;

        switch (type) {
            case MEDIA_AUDIO:
                resId = R.drawable.ic_fullscreen_filetype_music;
                break;

            case MEDIA_IMAGE:
                resId = R.drawable.ic_fullscreen_filetype_images;
                break;

            case MEDIA_VIDEO:
                resId = R.drawable.ic_fullscreen_filetype_videos;
                break;

            case MEDIA_PLAYLIST:
                resId = R.drawable.ic_fullscreen_filetype_playlist;
                break;

            case FILE_DOCUMENT:
                resId = R.drawable.ic_fullscreen_filetype_documents;
                break;

            case FILE_PRESENTATION:
                resId = R.drawable.ic_fullscreen_filetype_presentation;
                break;

            case FILE_SPREADSHEET:
                resId = R.drawable.ic_fullscreen_filetype_spreadsheet;
                break;

            case FILE_WEB:
                resId = R.drawable.ic_fullscreen_filetype_web;
                break;

            case FILE_ARCHIVE:
                resId = R.drawable.ic_fullscreen_filetype_compressed;
                break;

            case FILE_EMAIL:
                resId = R.drawable.ic_fullscreen_filetype_email;
                break;

            case FILE_PDF:
                resId = R.drawable.ic_fullscreen_filetype_pdf;
                break;

            case FILE_WORD:
                resId = R.drawable.ic_fullscreen_filetype_word;
                break;

            case FILE_EXCEL:
                resId = R.drawable.ic_fullscreen_filetype_excel;
                break;

            case FILE_POWERPOINT:
                resId = R.drawable.ic_fullscreen_filetype_powerpoint;
                break;

            case FILE_SYSTEM:
                resId = R.drawable.ic_fullscreen_filetype_system;
                break;


            default:
                resId = R.drawable.ic_fullscreen_filetype_other;
                break;
        }
        return resId;
    }
}
