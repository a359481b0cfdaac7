/*
 * Opens a file chosen in the dialog with an outside viewer, then always finishes the
 * DialogActivity. A null file or a null view intent skips straight to finish.
 */
package com.telteno.mobile.sync;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.telteno.mobile.sync.dialogs.FileSelectionListener;
import com.telteno.mobile.sync.util.FileUtil;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;

final class FileOpenListener implements FileSelectionListener {

    private final DialogActivity activity;
    
    FileOpenListener(DialogActivity activity2) {
        activity = activity2;
    }

    @Override
    public final void onFileSelected(File file) {
        if (file != null) {
            Intent fileIntent = FileUtil.createViewIntent(Uri.fromFile(file));
            if (fileIntent != null) {
                try {
                    Intent chooser = Intent.createChooser(fileIntent, file.getName());
                    // NEW_TASK, CLEAR_TOP and NO_HISTORY are added to the chooser's existing
                    // flags. The chooser therefore starts in its own task and is not kept in
                    // history once the user leaves it.
                    chooser.setFlags(chooser.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | 
                            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    // The chooser replaces the plain view intent, so the user picks the viewing
                    // app each time.
                    fileIntent = chooser;
                } catch (ActivityNotFoundException e) {
                    Logger.info("DialogActivity", "No activity to display downloaded file.");
                }
                activity.startActivity(fileIntent);
            }
        }
        activity.finish();
    }
}
