package com.telteno.mobile.sync.dialogs;

import java.io.File;

/**
 * Listener interface for fetching result from file selection dialog.
 */
public interface FileSelectionListener {
    /**
     * Invoked when the file selection has been done.
     *
     * @param selectedFile The file selected.
     */
    void onFileSelected(File selectedFile);
}
