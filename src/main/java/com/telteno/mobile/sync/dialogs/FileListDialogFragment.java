/*
 * Lists the non-hidden files of the directory named by the path argument as clickable rows showing
 * each file's name and formatted size, separated by dividers, in an AlertDialog titled from the
 * title argument. onCreate reads and orders the files; onCreateDialog builds one row per file and
 * records in viewFileMap which file each row shows. A single click listener built with this
 * fragment serves every row. Cancelling the dialog reports a null file to the listener.
 */
package com.telteno.mobile.sync.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.util.FileUtil;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class FileListDialogFragment extends DialogFragment {
    
    private static final String TAG = FileListDialogFragment.class.getName();
    
    private String title;
    private File path;
    
    /**
     * Starts empty and is replaced by the directory listing in onCreate.
     */
    private ArrayList<File> files = new ArrayList<File>();
    
    public final static String TITLE_ARGUMENT = TAG + ".TITLE_ARGUMENT";
    public final static String PATH_ARGUMENT = TAG + ".PATH_ARGUMENT";
    
    FileSelectionListener listener;
    
    /**
     * Keyed by the row views themselves and filled in onCreateDialog, one entry per listed file.
     */
    final HashMap<View, File> viewFileMap = new HashMap<View, File>();
    
    /**
     * One listener instance is shared by every row and is given this fragment.
     */
    private final View.OnClickListener itemClickListener = new FileListClickListener(this);
    
    public final void setListener(FileSelectionListener listener) {
        this.listener = listener;
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        final Bundle arguments = getArguments();
        title = arguments.getString(TITLE_ARGUMENT);
        // A missing path argument makes the File constructor throw NullPointerException.
        path = new File(arguments.getString(PATH_ARGUMENT));
        
        files = FileUtil.listNonHiddenFiles(path);
        
        // Sorted with the comparator and then reversed, so the dialog shows files in the opposite
        // of the comparator's order.
        Collections.sort(files, new FileModifiedComparator(this));
        Collections.reverse(files);
        
    }
    
    @Override public final Dialog onCreateDialog(Bundle savedInstanceState) {
        
        final ContextThemeWrapper contextWrapper = new ContextThemeWrapper(getActivity(), R.style.DIALOG_THEME);
        
        LayoutInflater inflater = LayoutInflater.from(contextWrapper);
        View view = inflater.inflate(R.layout.file_list_dialog, null);
        
        // Twice the PADDING_DIM dimension, applied on all four sides of every row.
        final int padding = getResources().getDimensionPixelSize(R.dimen.PADDING_DIM) * 2;
        
        final LinearLayout layout = (LinearLayout)view.findViewById(R.id.fileListDialogLayout);
        
        boolean firstItem = true;
        
        Logger.log("FileListDialogFragment", "Number of files in path: " + files.size());
        
        // An empty directory produces a dialog with only its title and no rows.
        for (File file : files) {
            
            View item = inflater.inflate(R.layout.file_list_item, null);
            
            ((TextView)item.findViewById(R.id.fileListDialogFileName)).setText(file.getName());
            ((TextView)item.findViewById(R.id.fileListDialogFileSize)).setText(StringUtils.formatSize(getActivity(),file.length()));
            
            item.setPadding(padding, padding, padding, padding);
            
            item.setOnClickListener(itemClickListener);
            
            viewFileMap.put(item, file);
            
            // A divider goes before every row except the first, so three files give row, divider,
            // row, divider, row.
            if (!firstItem) {
                inflater.inflate(R.layout.divider, layout, true);
            } else {
                firstItem = false;
            }
            layout.addView(item);
            
        }
        
        layout.requestLayout();
        
        return new AlertDialog.Builder(contextWrapper)
            .setTitle(title)
            .setView(view)
            .create();
        
    }
    
    /**
     * Cancel reports null, letting the listener tell that no file was chosen.
     */
    @Override public void onCancel(DialogInterface dialog) {
        
        super.onCancel(dialog);
        
        if (listener != null) {
            listener.onFileSelected(null);
        }
        
    }
        
}
