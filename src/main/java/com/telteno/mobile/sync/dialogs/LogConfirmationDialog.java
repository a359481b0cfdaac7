/*
 * Shows a non-cancelable two-button dialog with a title and body text from the argument bundle and
 * reports to a BooleanListener whether the positive button was pressed. onCreate copies the
 * arguments into static fields, shared by all instances, that onCreateDialog then reads, so
 * onCreate must run first.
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
import android.widget.TextView;

import com.telteno.mobile.sync.R;

public class LogConfirmationDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public final static String TITLE_ARG = LogConfirmationDialog.class.getName() + ".TITLE_ARG";
    public final static String BODY_TEXT_ARG = LogConfirmationDialog.class.getName() + ".BODY_TEXT_ARG";
    public final static String POSITIVE_BUTTON_ARG = LogConfirmationDialog.class.getName() + ".POSITIVE_BUTTON_ARG";
    public final static String NEGATIVE_BUTTON_ARG = LogConfirmationDialog.class.getName() + ".NEGATIVE_BUTTON_ARG";
    
    /**
     * Static, so every instance sees the texts written by the latest onCreate.
     */
    private static String title;
    private static String positiveText;
    private static String negativeText;
    private static String bodyText;
    
    private BooleanListener listener;
    
    public final void setListener(BooleanListener listener) {
        this.listener = listener;
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        
        // Sets the dialog style on the hosting activity before super.onCreate; the dialog view
        // also gets the same style through a ContextThemeWrapper.
        getActivity().setTheme(R.style.DIALOG_THEME);
        
        super.onCreate(savedInstanceState);
        
        final Bundle arguments = getArguments();
        title = arguments.getString(TITLE_ARG);
        bodyText = arguments.getString(BODY_TEXT_ARG);
        positiveText = arguments.getString(POSITIVE_BUTTON_ARG);
        negativeText = arguments.getString(NEGATIVE_BUTTON_ARG);
        
        // Back presses and outside touches do not close the dialog.
        setCancelable(false);
    }
    
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        
        final ContextThemeWrapper contextWrapper = new ContextThemeWrapper(getActivity(), R.style.DIALOG_THEME);
        
        LayoutInflater inflater = LayoutInflater.from(contextWrapper);
        View view = inflater.inflate(R.layout.log_record_dialog, null);
        
        Dialog dialog = new AlertDialog.Builder(contextWrapper)
               .setView(view)
               .setPositiveButton(positiveText, this)
               .setNegativeButton(negativeText, this)
               .setTitle(title)
               .create();
        
        ((TextView)view.findViewById(R.id.logRecordDialogText)).setText(bodyText);
        
        return dialog;
        
    }
    
    /**
     * Reports true for the positive button and false for the negative one, then dismisses; both
     * only when a listener is set.
     */
    @Override public void onClick(DialogInterface dialog,  int which) {
        if (listener != null) {
            listener.onChanged(DialogInterface.BUTTON_POSITIVE == which);
            dialog.dismiss();
        }
    }
    
}
