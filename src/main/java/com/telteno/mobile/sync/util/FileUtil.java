/*
 * File helpers for the sync app. They cover whether an item counts as available offline, picking a
 * non-clashing name in the external cache folder, copying one file into another, and building
 * ACTION_VIEW intents whose MIME type comes from a file extension. They also list a folder's
 * visible files and empty the external cache. The methods do not depend on each other, except that
 * clearing the cache deletes each entry through deleteFile.
 */
package com.telteno.mobile.sync.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.database.SyncDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

public abstract class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * Returns true only when backup is enabled and the item's device path resolves to a device
     * folder that is a cloud folder. A failed lookup or disabled backup gives false.
     */
    public static boolean isAvailableOffline(final ContentMedia media){

        if (SyncSettings.isBackupEnabled()){
            DeviceFolder device = SyncDatabase.getDeviceByFolder(media.devicePath);
            if ((null!=device) && device.isCloudFolder()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Find a new file name for the cache folder if there already exists
     * a file with the same name. This is to avoid overwriting cached files.
     */

    public static final File getUniqueCacheFile(final Context context, final ContentMedia media){

        // Only the last path part of the media name is kept. For example, "a/b/photo.jpg" becomes
        // "photo.jpg", so the cache file stays directly inside the cache folder. "." and ".." are
        // rejected because they would name the folder itself or its parent.
        String fileName = new File(media.name).getName();
        if (fileName.equals(".") || fileName.equals("..")) {
            throw new IllegalArgumentException("Invalid file name: " + media.name);
        }
        // The external cache folder is used as the parent.
        File cacheFile = new File(context.getExternalCacheDir(), fileName);
        if (cacheFile.exists()) {
            String basePath = StringUtils.getBaseName(cacheFile.getPath());
            String ext = StringUtils.getExtension(cacheFile.getPath());
            if (ext.length() > 0) {
                ext = "." + ext;
            }
            int count = 1;
            // Counting starts at 1 and rises until a name is free. With base ".../photo" and
            // extension "jpg", it tries ".../photo(1).jpg", then ".../photo(2).jpg", and so on. An
            // empty extension adds no dot. The file is only named here, not created.
            do {
                cacheFile = new File(basePath + "(" + String.valueOf(count) + ")" + ext);
                ++count;
            } while (cacheFile.exists());
        }

        return cacheFile;
    }

    /**
     * Copy file, basically a straightforward method to copy data.
     *
     * @param source      Source file, with file name
     * @param destination Destination file, with file name
     * @return Path to destination file with name, or null on fail
     */

    public static File copyFile(final File source, final File destination) {

        // Stays null unless the whole copy finishes, so the caller can tell success from failure.
        File newFile = null;
        FileInputStream fileInput = null;
        FileOutputStream fileOutput = null;

        try {
            fileInput = new FileInputStream(source);
            fileOutput = new FileOutputStream(destination);

            int readLen;
            byte[] data = new byte[4096];

            // read returns -1 at end of file. Each pass writes only the bytes just read, at most
            // 4096.
            while ((readLen = fileInput.read(data)) >= 0) {
                fileOutput.write(data, 0, readLen);
            }
            // Set only after the loop ends without an exception. Any failure is printed and leaves
            // the result null.
            newFile = destination.getAbsoluteFile();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Both streams are closed whether or not the copy succeeded. A partly written
            // destination is left on disk.
            IoUtils.closeQuietly(fileInput);
            IoUtils.closeQuietly(fileOutput);
        }
        return newFile;
    }

    /**
     * The type comes from the item's checksum when that is set, otherwise from the last
     * dot-separated part of its title. For example, a title of "report.final.PDF" gives "PDF",
     * which is lowercased to "pdf" before the MIME lookup. A title without a dot yields the whole
     * title.
     */
    public static Intent createViewIntent(final ContentMedia selected, final Uri path) {

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The checksum is lowercased with Locale.US, so the result does not depend on the device
        // language.
        String openFileType=null;
        if (null!=selected.checksum){
            openFileType=selected.checksum.toLowerCase(Locale.US);
        }
        // The title is consulted only when the checksum gave nothing.
        if (null==openFileType && null!=selected.title){
            String[] tmpOpenFileType = selected.title.split("\\.");
            if (null!=tmpOpenFileType && tmpOpenFileType.length>0){
                openFileType = tmpOpenFileType[tmpOpenFileType.length - 1];
                Logger.debug(TAG, "Parsed file type from original file name extension: " + openFileType);
            }
        }

        String mimeType=MimeTypeMap.getSingleton().getMimeTypeFromExtension(openFileType.toLowerCase(Locale.US));
        intent.setType(mimeType);
        // Data and type are set in one call because setting the data alone would clear the type
        // that was just set.
        intent.setDataAndType(path, intent.getType());

        return intent;
    }

    public static Intent createViewIntent(final Uri path) {

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // Starts as an empty string, so a null path still reaches the MIME lookup with an empty
        // extension.
        String openFileType="";
        if (null!=path){
            String[] tmpOpenFileType = path.toString().split("\\.");
            if (null!=tmpOpenFileType && tmpOpenFileType.length>0){
                openFileType = tmpOpenFileType[tmpOpenFileType.length - 1];
                Logger.debug(TAG, "Parsed file type from original file name extension: " + openFileType);
            }
        }

        String mimeType=MimeTypeMap.getSingleton().getMimeTypeFromExtension(openFileType.toLowerCase(Locale.US));
        intent.setType(mimeType);
        intent.setDataAndType(path, intent.getType());

        return intent;
    }

    /**
     * List non hidden files
     *
     * @param dir directory to list
     * @return files
     */

    public static ArrayList<File> listNonHiddenFiles(File dir) {
        ArrayList<File> files = new ArrayList<File>();
        if (dir != null) {
            if (dir.exists()) {
                File[] fileList = dir.listFiles();
                if (fileList != null) {
                    // Walks the array from its end, so the result is in reverse of listFiles
                    // order. Directories and hidden files are skipped. A null, missing or
                    // unreadable folder gives an empty list.
                    for (int i = fileList.length - 1; i >= 0; i--) {
                        if (fileList[i].isFile() && !fileList[i].isDirectory() && !fileList[i].isHidden()) {
                            files.add(fileList[i]);
                        }
                    }
                }
            }
        }
        return files;
    }

    /** Remove files in application cache folder */

    public static void clearExternalCache(final Context context) {
        // getExternalCacheDir returns null when shared storage is not available, and then nothing
        // is done.
        File cacheFolder = context.getExternalCacheDir();
        if (null != cacheFolder) {
            File[] files = cacheFolder.listFiles();
            if (null != files) {
                for (int i = files.length-1; i >= 0; --i) {
                    // Only top-level entries are removed. File.delete fails on a directory that
                    // still has content, and that shows as false in the log.
                    Logger.debug(TAG, "File: " + files[i].getName() + " deleted: " + deleteFile(files[i]));
                }
            }
        }
    }

    /**
     * Returns false for null, for a missing file, or when File.delete fails.
     */
    public static boolean deleteFile(File file) {
        boolean deleted = false;
        if ( (null != file) && file.exists()) {
            deleted = file.delete();
        }
        return deleted;
    }

    /**
     * Reads the string through the application context held by SyncApplication, so it needs no
     * Context argument.
     */
    public static String getBackupFolderName(){
        return SyncApplication.getAppContext().getResources().getString(R.string.IMAGE_BACKUP_FOLDER_NAME);
    }
}
