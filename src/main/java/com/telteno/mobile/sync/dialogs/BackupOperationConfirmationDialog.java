/*
 * Shows a two-button confirmation dialog whose title, body, button labels and optional check box
 * text come from the fragment's argument bundle, and reports the check box state and the pressed
 * button to a BooleanPairListener. onCreate must run before onCreateDialog, because it copies the
 * arguments into static fields that the dialog builder then reads. Being static, those texts are
 * shared by every instance of this class, while the listener and the two views belong to the
 * instance. The listener is supplied from outside through setListener.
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
import android.widget.CheckBox;
import android.widget.TextView;

import com.telteno.mobile.sync.R;

public class BackupOperationConfirmationDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Each key is prefixed with the class name, which keeps it distinct from keys of other dialogs
     * stored in the same bundle.
     */
    public final static String TITLE_ARG = BackupOperationConfirmationDialog.class.getName() + ".TITLE_ARG";
    public final static String BODY_TEXT_ARG = BackupOperationConfirmationDialog.class.getName() + ".BODY_TEXT_ARG";
    public final static String CHECK_ITEM_TEXT_ARG = BackupOperationConfirmationDialog.class.getName() + ".CHECK_ITEM_TEXT_ARG";
    public final static String POSITIVE_BUTTON_ARG = BackupOperationConfirmationDialog.class.getName() + ".POSITIVE_BUTTON_ARG";
    public final static String NEGATIVE_BUTTON_ARG = BackupOperationConfirmationDialog.class.getName() + ".NEGATIVE_BUTTON_ARG";
    
    /**
     * Static, so a value written by one instance's onCreate is seen by every other instance until
     * overwritten.
     */
    private static String titleText;
    private static String checkItemText;
    private static String positiveText;
    private static String negativeText;
    private static String bodyText;
    
    private BooleanPairListener listener;
    
    private TextView bodyTextView;
    private CheckBox checkBox;
    
    public final void setListener(BooleanPairListener listener) {
        this.listener = listener;
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        // A key missing from the arguments leaves its field null; a null check item text later
        // hides the check box.
        final Bundle arguments = getArguments();
        titleText = arguments.getString(TITLE_ARG);
        checkItemText = arguments.getString(CHECK_ITEM_TEXT_ARG);
        bodyText = arguments.getString(BODY_TEXT_ARG);
        positiveText = arguments.getString(POSITIVE_BUTTON_ARG);
        negativeText = arguments.getString(NEGATIVE_BUTTON_ARG);
        
    }
    
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
    	
        // The wrapper applies the dialog style to both the inflated layout and the AlertDialog
        // built from it.
        final ContextThemeWrapper contextWrapper = new ContextThemeWrapper(getActivity(), R.style.DIALOG_THEME);
        
        LayoutInflater inflater = LayoutInflater.from(contextWrapper);
        View view = inflater.inflate(R.layout.confirmation_dialog, null);
        
        Dialog dialog = new AlertDialog.Builder(contextWrapper)
               .setView(view)
               .setPositiveButton(positiveText, this)
               .setNegativeButton(negativeText, this)
               .setTitle(titleText)
               .create();
        
        bodyTextView = (TextView)view.findViewById(R.id.selectionDialogText);
        checkBox = (CheckBox)view.findViewById(R.id.selectionDialogCheckBox);
        
        bodyTextView.setText(bodyText);
        
        // With no check item text the box is hidden and forced unchecked, so onClick then always
        // reports false for it.
        if (checkItemText == null) {
            checkBox.setChecked(false);
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setText(checkItemText);
        }
        
        return dialog;
        
    }
    
    /**
     * Called for both buttons; the second value is true only when which is BUTTON_POSITIVE.
     * Reporting and dismissing happen only when a listener has been set.
     */
    @Override public void onClick(DialogInterface dialog,  int which) {
        if (listener != null) {
            listener.onToggle(checkBox.isChecked(), DialogInterface.BUTTON_POSITIVE == which);
            dialog.dismiss();
        }
    }
    
}
