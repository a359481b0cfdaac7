/*
 * Builds a dialog for entering the name of a new folder or collection and checks a candidate name
 * against length bounds and reserved characters, names and suffixes. The DialogItemType chooses
 * the title, button labels, hint and maximum input length; it is given to the constructor and
 * carried across recreation by onSaveInstanceState and onCreateDialog, while the no-argument
 * constructor leaves it null until restored. The callback is static, so one listener set through
 * setCallback serves all instances. validateName reads the fragment's type, activity and error
 * view, so it needs a non-null type and an attached activity.
 */
package com.telteno.mobile.sync.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.util.FileNameValidator;

import junit.framework.Assert;

public class CreateFsioContentDialogFragment extends DialogFragment
        implements DialogInterface.OnClickListener {
    
    /**
     * Key under which the container type is saved in instance state and read back in
     * onCreateDialog.
     */
    public static String DIALOG_TYPE_ARG = "create_fsio_content_dialog_type";
    
    /**
     * Static, so the listener set through setCallback is shared by every instance.
     */
    static StringResultListener callback;
    
    EditText nameEditText;
    
    TextView errorText;
    
    /**
     * Null until the type constructor sets it or onCreateDialog restores it from saved state.
     */
    DialogItemType containerType = null;
    
    // Checks the entered name and shows the matching error text if it is not acceptable
    static boolean validateName(CreateFsioContentDialogFragment fragment, String name) {
        
        // Stays false for a null name, which is then rejected without any error text being shown.
        boolean valid = false;
        
        if (name != null) {
            
            FragmentActivity activity = fragment.getActivity();
            
            int minLength;
            // Only FOLDER uses the folder bounds; COLLECTION and ADD_TO_COLLECTION both fall into
            // the collection bounds.
            if (fragment.containerType.equals(DialogItemType.FOLDER)) {
                minLength = fragment.getActivity().getResources()
                .getInteger(R.integer.MIN_FOLDER_NAME_LENGTH);
            } else {
                minLength = fragment.getActivity().getResources()
                .getInteger(R.integer.MIN_COLLECTION_NAME_LENGTH);
            }
            
            int maxLength;
            if (fragment.containerType.equals(DialogItemType.FOLDER)) {
                maxLength = fragment.getActivity().getResources()
                .getInteger(R.integer.MAX_FOLDER_NAME_LENGTH);
            } else {
                maxLength = fragment.getActivity().getResources()
                .getInteger(R.integer.MAX_COLLECTION_NAME_LENGTH);
            }
            
            boolean isFolder = fragment.containerType.equals(DialogItemType.FOLDER);
            
            String error;
            
            // The checks run in order and the first failing one picks the error: too short, too
            // long, a reserved character, then a reserved name or suffix. If the minimum were 3, a
            // two-character name gets the too-short text formatted with 3.
            if (name.length() < minLength) {
                if (isFolder) {
                    error = String.format(activity.getString(R.string.ERROR_FOLDER_NAME_LENGTH_TOO_SHORT_LABEL),
                            Integer.valueOf(minLength));
                } else {
                    error = String.format(activity.getString(R.string.ERROR_COLLECTION_NAME_LENGTH_TOO_SHORT_LABEL),
                            Integer.valueOf(minLength));
                }
            } else if (name.length() > maxLength) {
                if (isFolder) {
                    error = String.format(activity.getString(R.string.ERROR_FOLDER_NAME_LENGTH_TOO_LONG_LABEL),
                            Integer.valueOf(maxLength));
                } else {
                    error = String.format(activity.getString(R.string.ERROR_COLLECTION_NAME_TOO_LONG),
                            Integer.valueOf(maxLength));
                }
            } else if (FileNameValidator.containsReservedChar(name)) {
                if (isFolder) {
                    error = activity.getString(R.string.ERROR_FOLDER_NAME_ILLEGAL_CHARACTERS_LABEL);
                } else {
                    error = activity.getString(R.string.ERROR_COLLECTION_NAME_ILLEGAL_CHARACTERS_LABEL);
                }
            } else if (!FileNameValidator.isReservedName(name) && !FileNameValidator.endsWithReservedSuffix(name)) {
                error = null;
            } else if (isFolder) {
                error = activity.getString(R.string.ERROR_FOLDER_NAME_ILLEGAL_WORDS_LABEL);
            } else {
                error = activity.getString(R.string.ERROR_COLLECTION_NAME_ILLEGAL_WORDS_LABEL);
            }
            
            // The error view is updated only after onCreateDialog has assigned it; a rejected name
            // still returns false when it is null.
            if (error != null) {
                if (fragment.errorText != null) {
                    fragment.errorText.setText(error);
                    fragment.errorText.setVisibility(error != null ? View.VISIBLE : View.GONE);
                }
            } else {
                valid = true;
            }
            
        }
        
        return valid;
        
    }
    
    /**
     * Sets the type that decides every text and limit used by onCreateDialog and validateName.
     */
    public CreateFsioContentDialogFragment(DialogItemType type) {
        containerType = type;
    }
    
    /**
     * Android re-creates fragments through a public no-argument constructor; the type then comes
     * from the saved instance state.
     */
    public CreateFsioContentDialogFragment() { }
    
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The enum type is stored as a Serializable so a re-created fragment can restore it in
        // onCreateDialog.
        outState.putSerializable(DIALOG_TYPE_ARG, containerType);
    }
    
    public static void setCallback(StringResultListener listener) {
        callback = listener;
    }
    
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        
        // Restores the type when the fragment is being re-created; on first creation the
        // constructor value is kept.
        if (savedInstanceState != null && savedInstanceState.containsKey(DIALOG_TYPE_ARG)) {
            containerType = (DialogItemType)savedInstanceState.getSerializable(DIALOG_TYPE_ARG);
        }
        
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(getActivity(), R.style.DIALOG_THEME);
        
        LayoutInflater inflater = LayoutInflater.from(contextWrapper);
        View view = inflater.inflate(R.layout.create_container_dialog, null);
        
        AlertDialog dialog;
        
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(contextWrapper);
        
        // ADD_TO_COLLECTION shares the collection confirm label but uses its own cancel label and
        // title.
        switch (containerType) {
            case FOLDER:
                dialog = dialogBuilder.setView(view)
                .setPositiveButton(R.string.ACTION_CREATE_FOLDER_CONFIRM_TITLE, this)
                .setNegativeButton(R.string.CANCEL_ITEM_TITLE, this)
                .setTitle(R.string.CREATE_FOLDER_TITLE_ANDROID)
                .create();
                break;
            case COLLECTION:
                dialog = dialogBuilder.setView(view)
                .setPositiveButton(R.string.ACTION_CREATE_COLLECTION_CONFIRM_TITLE, this)
                .setNegativeButton(R.string.CANCEL_ITEM_TITLE, this)
                .setTitle(R.string.ACTION_CREATE_COLLECTION)
                .create();
                break;
            case ADD_TO_COLLECTION:
                dialog = dialogBuilder.setView(view)
                .setPositiveButton(R.string.ACTION_CREATE_COLLECTION_CONFIRM_TITLE, this)
                .setNegativeButton(R.string.CANCEL_ITEM_LABEL, this)
                .setTitle(R.string.ACTION_ADD_TO_NEW_COLLECTION_TITLE_ANDROID)
                .create();
                break;
            default:
                // Assert.fail throws AssertionFailedError, so the return after it is only a formal
                // end of the branch.
                Assert.fail("Unknown container type");
                return null;
                
        }
        
        // The show listener receives both this fragment and the dialog it is attached to.
        dialog.setOnShowListener(new CreateContentShowListener(this, dialog));
        
        nameEditText = (EditText)view.findViewById(R.id.createContainerName);
        
        int containerNameLength = 0;
        
        // Picks the hint and the maximum name length; the two collection types share both.
        switch (containerType) {
            case FOLDER:
                nameEditText.setHint(R.string.NEW_FOLDER_PLACEHOLDER_TITLE);
                view.getResources().getInteger(R.integer.MAX_FOLDER_NAME_LENGTH);
                containerNameLength = view.getResources()
                .getInteger(R.integer.MAX_FOLDER_NAME_LENGTH);
                break;
            case COLLECTION:
            case ADD_TO_COLLECTION:
                nameEditText.setHint(R.string.NEW_COLLECTION_PLACEHOLDER_TITLE);
                containerNameLength = view.getResources()
                .getInteger(R.integer.MAX_COLLECTION_NAME_LENGTH);
                break;
            default:
                Assert.fail("Unknown container type");
                return null;
        }
        
        // The length filter stops typed input at the maximum, so the entry cannot grow past it
        // while typing.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(containerNameLength);
        nameEditText.setFilters(filterArray);
        // Assigned here so validateName can show its error text in this view.
        errorText = (TextView)view.findViewById(R.id.createContainerErrorText);
        
        return dialog;
        
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        
    }
    
}
