/*
 * Reads title, body, description, button label and an optional ResultReceiver from the arguments
 * in onCreate, then onCreateDialog builds a non-cancelable AlertDialog without an icon. Body and
 * description views whose text is null are hidden. The button only dismisses; the result is sent
 * from onDismiss, so the receiver gets a fixed code with no data on every dismissal, not only
 * after a button press.
 */
package com.telteno.mobile.sync.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.util.StringUtils;

/**
 * Shows a message with a confirmation button.
 */
public class InfoDialog extends DialogFragment implements DialogInterface.OnClickListener {
    
    /**
     * Keys are prefixed with the class name, which keeps them distinct from other dialogs' keys in
     * the same bundle.
     */
    public final static String TITLE_ARG = InfoDialog.class.getName() + ".TITLE_ARG";
    
    public final static String BODY_TEXT_ARG = InfoDialog.class.getName()
            + ".BODY_TEXT_ARG";
    
    public final static String DESCRIPTION_TEXT_ARG = InfoDialog.class.getName()
            + ".DESCRIPTION_TEXT_ARG";
    
    public final static String CONFIRMATION_BUTTON_ARG = InfoDialog.class.getName()
            + ".CONFIRMATION_BUTTON_ARG";
    
    public final static String RESULT_RECEIVER_ARG = InfoDialog.class.getName()
            + ".RESULT_RECEIVER_ARG";
    
    private String title;
    
    private String bodyText;
    
    private String descriptionText;
    
    private String confirmButtonText;
    
    private ResultReceiver resultReceiver;
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        final Bundle arguments = getArguments();
        title = arguments.getString(TITLE_ARG);
        bodyText = arguments.getString(BODY_TEXT_ARG);
        descriptionText = arguments.getString(DESCRIPTION_TEXT_ARG);
        confirmButtonText = arguments.getString(CONFIRMATION_BUTTON_ARG);
        // The receiver travels as a Parcelable in the arguments; when absent it stays null and
        // nothing is sent on dismissal.
        resultReceiver = arguments.getParcelable(RESULT_RECEIVER_ARG);
        
        // When StringUtils reports the label empty, the OK string resource gives the button its
        // text.
        if (StringUtils.isEmpty(confirmButtonText)) {
            confirmButtonText = getString(R.string.OK);
        }
        
        // Back presses and outside touches do not close the dialog.
        setCancelable(false);
        
    }
    
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        
        final ContextThemeWrapper contextWrapper = new ContextThemeWrapper(getActivity(),
                R.style.DIALOG_THEME);
        
        LayoutInflater inflater = LayoutInflater.from(contextWrapper);
        View view = inflater.inflate(R.layout.dialog_fields, null);
        
        Dialog dialog = new AlertDialog.Builder(contextWrapper)
                .setView(view)
                .setPositiveButton(confirmButtonText, this)
                .setTitle(title)
                .setIcon(null)
                .create();
        
        // A null body hides its view; non-null text is shown as given, and the description follows
        // the same rule.
        if (bodyText == null) {
            view.findViewById(R.id.dialogBodyText).setVisibility(View.GONE);
        } else {
            ((TextView)view.findViewById(R.id.dialogBodyText)).setText(bodyText);
        }
        
        if (descriptionText == null) {
            view.findViewById(R.id.dialogDescriptionText).setVisibility(View.GONE);
        } else {
            ((TextView)view.findViewById(R.id.dialogDescriptionText)).setText(descriptionText);
        }
        
        return dialog;
        
    }
    
    /**
     * Only dismisses; reporting is left to onDismiss.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        
        super.onDismiss(dialog);
        
        // The code and empty data are the same on every dismissal, so the receiver learns only
        // that the dialog closed.
        if (resultReceiver != null) {
            resultReceiver.send(
                    4112, null);
        }
        
    }
    
}
