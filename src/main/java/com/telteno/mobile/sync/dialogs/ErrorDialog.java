/*
 * Shows a non-cancelable error message with a title, warning icon, optional body and description
 * texts and a single confirmation button. onCreate copies the texts from the argument bundle into
 * instance fields before onCreateDialog builds the view from them. Pressing the button, when an
 * ActionCallback has been set through setListener, notifies it and then dismisses the dialog.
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
import com.telteno.mobile.sync.util.StringUtils;

public class ErrorDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Keys are prefixed with the class name, which keeps them distinct from other dialogs' keys in
     * the same bundle.
     */
    public final static String TITLE_ARG = ErrorDialog.class.getName() + ".TITLE_ARG";
    public final static String BODY_TEXT_ARG = ErrorDialog.class.getName() + ".BODY_TEXT_ARG";
    public final static String DESCRIPTION_TEXT_ARG = ErrorDialog.class.getName() + ".DESCRIPTION_TEXT_ARG";
    public final static String CONFIRMATION_BUTTON_ARG = ErrorDialog.class.getName() + ".CONFIRMATION_BUTTON_ARG";
    
    private String title;
    private String bodyText;
    private String descriptionText;
    private String confirmButtonText;
    
    private ActionCallback listener;
    
    public final void setListener(ActionCallback listener) {
        this.listener = listener;
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        final Bundle arguments = getArguments();
        title = arguments.getString(TITLE_ARG);
        bodyText = arguments.getString(BODY_TEXT_ARG);
        descriptionText = arguments.getString(DESCRIPTION_TEXT_ARG);
        confirmButtonText = arguments.getString(CONFIRMATION_BUTTON_ARG);
        
        // When StringUtils reports the label empty, the OK string resource is used, so the single
        // button always has a label.
        if (StringUtils.isEmpty(confirmButtonText)) {
            confirmButtonText = getString(R.string.OK);
        }
        
        // Back presses and touches outside do not close the dialog, leaving the button as the way
        // out.
        setCancelable(false);
        
    }
    
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        
        final ContextThemeWrapper contextWrapper = new ContextThemeWrapper(getActivity(), R.style.DIALOG_THEME);
        
        LayoutInflater inflater = LayoutInflater.from(contextWrapper);
        View view = inflater.inflate(R.layout.error_dialog, null);
        
        Dialog dialog = new AlertDialog.Builder(contextWrapper)
                .setView(view)
                .setPositiveButton(confirmButtonText, this)
                .setTitle(title)
                .setIcon(R.drawable.ic_warning)
                .create();
        
        // A null body hides its view entirely; any non-null text is shown as given.
        if (bodyText == null) {
            view.findViewById(R.id.errorDialogBodyText).setVisibility(View.GONE);
        } else {
            ((TextView)view.findViewById(R.id.errorDialogBodyText)).setText(bodyText);
        }
        
        // Same rule as the body: a null description hides the view.
        if (descriptionText == null) {
            view.findViewById(R.id.errorDialogDescriptionText).setVisibility(View.GONE);
        } else {
            ((TextView)view.findViewById(R.id.errorDialogDescriptionText)).setText(descriptionText);
        }
        
        return dialog;
        
    }
    
    /**
     * Runs for the only button; the callback fires before the dialog is dismissed, and neither
     * happens without a listener.
     */
    @Override public void onClick(DialogInterface dialog,  int which) {
        if (listener != null) {
            listener.onAction();
            dialog.dismiss();
        }
    }
    
}
