package com.telteno.mobile.sync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import junit.framework.Assert;

/**
 * SyncDialog is wrapper class for all dialogs used by sync library.
 * Should be launched from an Activity using the static methods
 * e.g. SyncDialog.showDialog().
 * Currently not meant to be extended by subclasses.
 *
 */
public class SyncDialog extends DialogFragment {

    /**
     * One Bundle shared by every instance. onCreateDialog(Bundle), showProgress and showSpinner all
     * reassign it, so it holds the Bundle of whichever dialog set it last.
     * onSaveInstanceState(Bundle) saves the fragment's own arguments instead.
     */
    private static Bundle currentArgs = null;

    public SyncDialog() {
    }

    /**
     * Keys of the argument Bundle. They are written by newInstance, showProgress and showSpinner
     * and read in onCreateDialog(Bundle) and onStart(), so renaming one means changing every use.
     */
    private static final String DIALOG_STYLE_ATTR = "SyncDialogFragment.Style";
    private static final String TITLE_ATTR = "SyncDialogFragment.Title";
    private static final String MESSAGE_ATTR = "SyncDialogFragment.Msg";
    private static final String POSITIVE_BUTTON_ATTR = "SyncDialogFragment.PositiveBtn";
    private static final String NEGATIVE_BUTTON_ATTR = "SyncDialogFragment.NegativeBtn";
    private static final String NEUTRAL_BUTTON_ATTR = "SyncDialogFragment.NeutralBtn";
    private static final String EDIT_FIELD_TXT_ATTR = "SyncDialogFragment.DefaultEditTxt";
    private static final String RESULT_RECEIVER_ATTR = "SyncDialogFragment.ResultReceiver";
    /**
     * These three keys carry no prefix. They must stay distinct from the other keys because the
     * saved state merges everything into one Bundle.
     */
    private static final String CHECKBOX_ATTR = "CHECKBOX";
    private static final String CHECKBOX_TEXT_ATTR = "CHECKBOX_TEXT";
    private static final String CHECKBOX_VALUE_PROPERTY_ATTR = "CHECKBOX_VALUE_PROPERTY";
    private static final String ICON_ATTR = "SyncDialogFragment.Icon";
    private static final String CURRENT_PROGRESS_ATTR = "SyncDialogFragment.progress.current";
    private static final String MAX_PROGRESS_ATTR = "SyncDialogFragment.progress.max";
    private static final String TAG = "SyncDialog";

    /**
     * ResultReceiver for the dialogs' buttons. The result code is the DialogInterface id of the
     * button pressed, or Activity.RESULT_CANCELED when the dialog was cancelled.
     */
    public static abstract class SyncDialogListener extends ResultReceiver {

        public SyncDialogListener() {
            super(null);
        }

        @Override
        protected final void onReceiveResult(int resultCode, Bundle resultData) {
            onDialogResult(resultCode);
        }

        /**
         * Called with the button that closed the dialog.
         */
        protected abstract void onDialogResult(int result);
    }

    /**
     * ResultReceiver for the edit text dialog. Only a confirmed answer is passed on; a cancelled
     * dialog carries no answer.
     */
    public static abstract class QueryDialogListener extends ResultReceiver {

        public QueryDialogListener() {
            super(null);
        }

        @Override
        protected final void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultData != null && resultData.containsKey("SyncDialogFragment.Query.Answer")) {
                onQueryConfirmed(resultData.getString("SyncDialogFragment.Query.Answer"));
            }
        }

        /**
         * Called with the text the user confirmed.
         */
        protected abstract void onQueryConfirmed(String value);
    }

    /**
     * Displays a dialog with only OK button. The dialog is paused if the
     * activity calling is not in the foreground anymore. Typically used for
     * informing the user of successful operations. The calling activity should
     * implement ResultReceiver since it will be notified of what user has
     * selected.
     *
     * @param pOwnerActivity
     *            (typically calling activity)
     * @param pTag
     *            (Identifier of the dialog. Can be chosen freely by the
     *            developer)
     * @param pMessage
     *            (message to display)
     */
    public static void showDialog(FragmentActivity pOwnerActivity, String pTag, String pMessage) {
        // Passes no ResultReceiver, so the button press reaches no receiver. This path also shows
        // the warning icon.
        showWarningDialog(pOwnerActivity, pTag, pMessage, null);
    }

    /**
     * Displays a dialog with only OK button and a warning icon. The dialog is paused if
     * the activity calling is not in the foreground anymore.
     * Typically used for informing the user of successful operations.
     * The calling activity should implement ResultReceiver
     * since it will be notified of what user has selected.
     *
     * @param pOwnerActivity (typically calling activity)
     * @param pTag (Identifier of the dialog. Can be chosen freely by the developer)
     * @param pMessage (message to display)
     */
    public static void showWarningDialog(FragmentActivity pOwnerActivity, String pTag, String pMessage, ResultReceiver pResultReceiver) {
        Assert.assertNotNull(pOwnerActivity);
        Assert.assertNotNull(pTag);
        Assert.assertNotNull(pMessage);
        final Resources resources = pOwnerActivity.getResources();
        String title = resources.getString(R.string.PRODUCT_NAME_LONG);
        String okbtn = resources.getString(android.R.string.ok);
        // The positive and negative labels are empty. The ONE_BUTTON_DLG branch of onCreateDialog(Bundle) reads
        // only the neutral label, which is okbtn here.
        final DialogFragment dialog = newInstance(DialogType.ONE_BUTTON_DLG, title, pMessage, "", "", okbtn, "", R.drawable.ic_warning,
                                                  false,
                                                  null, null, pResultReceiver);
        // Showing after the owner's state has been saved throws IllegalStateException. It is only
        // logged, so the dialog does not appear and the caller is not told.
        try {
            dialog.show(pOwnerActivity.getSupportFragmentManager(), pTag);
        } catch (IllegalStateException e) {
            Logger.warning(TAG,"Tried to display dialog past fragments onSaveInstanceState");
        }
    }

    /**
     * Displays a dialog with the given title and a single OK button.
     */
    public static void showLabeledDialog(String pTitle, FragmentActivity pOwnerActivity,  String pTag, String pMessage) {
        // The label comes from the application context rather than from pOwnerActivity, and no
        // ResultReceiver is passed.
        final String okbtn = SyncApplication.getAppContext().getResources().getString(R.string.OK);
        showOneButtonDialog(pTitle,pOwnerActivity, pTag, pMessage, okbtn, null);
    }

    /**
     * Displays a dialog with only OK button. The dialog is paused if the
     * activity calling is not in the foreground anymore. Typically used for
     * informing the user of successful operations. The calling activity needs
     * to pass a ResultReceiver.
     *
     * @param pOwnerActivity  (typically calling activity)
     * @param pTag       (Identifier of the dialog. Can be chosen freely by the developer)
     * @param pMessage   (message to display)
     * @param pOneButtonLabel (Label of the button. Use android.R.string.ok for platform string.)
     * @param pResultReceiver (The calling activity should implement ResultReceiver
     *                    since it will be notified of what user has selected.)
     */
    public static void showOneButtonDialog(String pTitle, FragmentActivity pOwnerActivity, String pTag, String pMessage, String pOneButtonLabel,
                                           ResultReceiver pResultReceiver) {
        // pTitle is not asserted here, but newInstance asserts it, so a null title still fails.
        Assert.assertNotNull(pOwnerActivity);
        Assert.assertNotNull(pTag);
        Assert.assertNotNull(pMessage);
        Assert.assertNotNull(pOneButtonLabel);

        // The checkbox strings are empty rather than null. They are never read because the
        // checkbox flag is false.
        final DialogFragment dialog = newInstance(DialogType.ONE_BUTTON_DLG, pTitle, pMessage, "", "", pOneButtonLabel, "", R.drawable.ic_warning,
                                                  false, "", "",
                                                  pResultReceiver);
        try {
            dialog.show(pOwnerActivity.getSupportFragmentManager(), pTag);
        } catch (IllegalStateException e) {
            Logger.warning(TAG, "Tried to display dialog past fragments onSaveInstanceState");
        }
    }

    /**
     * Displays a dialog with only OK button and checkbox. The dialog is paused if the
     * activity calling is not in the foreground anymore.
     * Typically used for informing the user of successful operations.
     * The calling activity should implement ResultReceiver
     * since it will be notified of what user has selected.
     *
     * @param pOwnerActivity (typically calling activity)
     * @param pTag (Identifier of the dialog. Can be chosen freely by the developer)
     * @param pTitle the title of the dialog
     * @param pMessage (message to display)
     * @param pCheckBoxLabel the label of the checkbox
     * @param pCheckBoxPropertyName the name of the property where checkbox's status is stored to
     * @param pResultReceiver (The calling activity should implement ResultReceiver
     *                    since it will be notified of what user has selected.)
     */
    public static void showCheckboxDialog(FragmentActivity pOwnerActivity, String pTag, String pTitle,
                                    String pMessage, String pCheckBoxLabel, String pCheckBoxPropertyName,
                                    ResultReceiver pResultReceiver) {
        // pTitle, pCheckBoxLabel and pCheckBoxPropertyName are not asserted here. Only a null
        // title is caught, by newInstance.
        Assert.assertNotNull(pOwnerActivity);
        Assert.assertNotNull(pTag);
        Assert.assertNotNull(pMessage);

        // Icon id 0 means no icon, because onCreateDialog(Bundle) loads a drawable only for ids above 0. The
        // true flag sends onCreateDialog(Bundle) to the checkbox layout.
        final DialogFragment dialog = newInstance(DialogType.ONE_BUTTON_DLG, pTitle, pMessage,
                                                  "", "", pOwnerActivity.getResources().getString(android.R.string.ok) , "", 0,
                                                  true, pCheckBoxLabel, pCheckBoxPropertyName,
                                                  pResultReceiver);
        try {
            dialog.show(pOwnerActivity.getSupportFragmentManager(), pTag);
        } catch (IllegalStateException e) {
            Logger.warning(TAG, "Tried to display dialog past fragments onSaveInstanceState");
        }
    }

    /**
     * Displays a dialog with only OK button. The dialog is paused if the
     * activity calling is not in the foreground anymore. Typically used for
     * informing the user of successful operations. The calling activity should
     * implement ResultReceiver since it will be notified of what user has
     * selected.
     *
     * @param pOwnerActivity
     *            (typically calling activity)
     * @param pTag
     *            (Identifier of the dialog. Can be chosen freely by the
     *            developer)
     * @param pTitle
     *            (title to display)
     * @param pMessage
     *            (message to display)
     */
    public static void showOptionalTitleDialog(FragmentActivity pOwnerActivity, String pTag, String pTitle, String pMessage, ResultReceiver rr) {
        Assert.assertNotNull(pOwnerActivity);
        Assert.assertNotNull(pTag);
        Assert.assertNotNull(pMessage);

        final Resources resources = pOwnerActivity.getResources();
        // Only a null title falls back to the product name. An empty title is kept and shown
        // empty.
        String title = (pTitle != null) ? pTitle : resources.getString(R.string.PRODUCT_NAME_LONG);
        String okbtn = resources.getString(android.R.string.ok);
        final DialogFragment dialog = newInstance(DialogType.ONE_BUTTON_DLG, title, pMessage,
                "", "", okbtn, "", 0, false, null, null, rr);
        try {
            dialog.show(pOwnerActivity.getSupportFragmentManager(), pTag);
        } catch (IllegalStateException e) {
            // Fallback for the state-save case. An empty message starts nothing. Otherwise a
            // separate activity shows the same title and text, with no ResultReceiver, so rr is
            // not notified on this path.
            Logger.warning(TAG, "Tried to display dialog past fragments onSaveInstanceState, wrap to an activity");

            if (!pMessage.equals("")) {
                Intent dialogIntent = DialogActivity.createNotificationIntent((Context) pOwnerActivity, title, pMessage, (ResultReceiver) null);
                pOwnerActivity.startActivity(dialogIntent);
            }
        }
    }

    /**
     * Displays a dialog with one button and an edit text field. The
     * dialog is paused if the activity calling is not in the foreground
     * anymore.
     * The calling activity should use ResultReciever as constructor parameter
     * to know the approcriate actions according to the button clicked by user.
     *
     * @param pOwnerActivity
     *            (typically calling activity)
     * @param pTag
     *            (Identifier of the dialog. Can be chosen freely by the
     *            developer)
     * @param pTitle
     *            (title of the dialog to display)
     * @param pMessage
     *            (message of the dialog to display)
     * @param pOneButtonLabel
     *            (Label of OK button)
     * @param pDefaultTxt
     *            (text to display in the edit text field)
     * @param pResultReceiver
     *            (The calling activity should implement ResultReceiver since
     *            it will be notified of what user has selected.)
     */
    public static void showEditTextDialog(FragmentActivity pOwnerActivity,
            String pTag, String pTitle, String pMessage, String pOneButtonLabel,
            String pDefaultTxt, ResultReceiver pResultReceiver) {
        Assert.assertNotNull(pOwnerActivity);
        Assert.assertNotNull(pTag);
        Assert.assertNotNull(pTitle);
        Assert.assertNotNull(pMessage);
        Assert.assertNotNull(pOneButtonLabel);

        // pDefaultTxt may be null, in which case onCreateDialog(Bundle) leaves the edit field as the layout
        // inflates it.
        final DialogFragment dialog = newInstance(DialogType.ONE_BUTTON_EDIT_TXT_DLG, pTitle,
                pMessage, "", "", pOneButtonLabel, pDefaultTxt, 0, false,
                null,
                null,
                pResultReceiver);
        try {
            dialog.show(pOwnerActivity.getSupportFragmentManager(), pTag);
        } catch (IllegalStateException e) {
            Logger.warning(TAG, "Tried to display dialog past fragments onSaveInstanceState");
        }
    }

    /**
     * Displays a dialog with two buttons (Yes, No). The dialog is paused if the
     * activity calling is not in the foreground anymore. Typically used for
     * letting user confirm an action. The calling activity should use
     * ResultReciever to know the approcriate actions according to the button clicked by user.
     * @param pOwnerActivity
     *            (typically calling activity)
     * @param pTag
     *            (Identifier of the dialog. Can be chosen freely by the
     *            developer)
     * @param pTitle
     *            (title of the dialog to display)
     * @param pMessage
     *            (message of the dialog to display)
     * @param pPositiveLabel
     *            (Label of the opposite of negative button. Typically "YES")
     * @param pNegativeLabel
     *            (Label of the negative button. Typically "NO"
     * @param pResultReceiverListener
     *            (The calling activity should implement ResultReceiver since
     *            it will be notified of what user has selected.)
     */
    public static void showTwoButtonDialog(FragmentActivity pOwnerActivity, String pTag, String pTitle,
                                           String pMessage, String pPositiveLabel,
                                           String pNegativeLabel,
                                           ResultReceiver pResultReceiverListener) {
        Assert.assertNotNull(pOwnerActivity);
        Assert.assertNotNull(pTag);
        Assert.assertNotNull(pTitle);
        Assert.assertNotNull(pMessage);
        Assert.assertNotNull(pPositiveLabel);
        Assert.assertNotNull(pNegativeLabel);
        // Unlike the one-button variants, the receiver is mandatory here, since which button was
        // pressed is the whole result.
        Assert.assertNotNull(pResultReceiverListener);

        // The neutral label is empty. The TWO_BUTTON_DLG branch reads only the positive and
        // negative labels.
        final DialogFragment dialog = newInstance(DialogType.TWO_BUTTON_DLG, pTitle, pMessage,
                                                  pPositiveLabel, pNegativeLabel, "",
                                                  "", 0,
                                                  false, null, null, pResultReceiverListener);
        try {
            dialog.show(pOwnerActivity.getSupportFragmentManager(), pTag);
        } catch (IllegalStateException e) {
            Logger.warning(TAG, "Tried to display dialog past fragments onSaveInstanceState");
        }
    }

    /**
     * Displays a dialog with only OK button. The dialog is paused if the
     * activity calling is not in the foreground anymore. Typically used for
     * informing the user of successful operations. The calling activity needs
     * to pass a ResultReceiver.
     *
     * @param pOwnerActivity  (typically calling activity)
     * @param pTag       (Identifier of the dialog. Can be chosen freely by the developer)
     * @param pTitle    (title of the dialog to display)
     * @param pMessage   (message to display)
     * @param pNeutralLabel (Label of OK button.)
     * @param pResultReceiver (The calling activity should implement ResultReceiver
     *                    since it will be notified of what user has selected.)
     */
    public static void showNeutralDialog(FragmentActivity pOwnerActivity,
                                          String pTag,
                                          String pTitle,
                                          String pMessage,
                                          String pNeutralLabel,
                                          ResultReceiver pResultReceiver) {
        Assert.assertNotNull(pOwnerActivity);
        Assert.assertNotNull(pTag);
        Assert.assertNotNull(pTitle);
        Assert.assertNotNull(pMessage);
        Assert.assertNotNull(pNeutralLabel);

        // Built as a one-button dialog with pNeutralLabel on its only button and no icon.
        final DialogFragment dialog = newInstance(DialogType.ONE_BUTTON_DLG,
                pTitle, pMessage, "", "", pNeutralLabel, "", 0, false, null, null, pResultReceiver);
        try {
            dialog.show(pOwnerActivity.getSupportFragmentManager(), pTag);
        } catch (IllegalStateException e) {
            Logger.warning(TAG, "Tried to display dialog past fragments onSaveInstanceState");
        }
    }


    /**
     * Displays a progress on the same screen where user is in currently. If a
     * progress dialog is already open then new one will not open if the same
     * tag is used. The calling activity should use ResultReciever to know the
     * progress and the approcriate actions according to the cancel button
     * pressed by user.
     *
     * @param pOwnerActivity
     *            (typically calling activity)
     * @param pTag
     *            (Identifier of the dialog. Can be chosen freely by the
     *            developer)
     * @param pMessage
     *            (informative text guiding the user for this progress)
     * @param pProgress
     *            (current progress value)
     * @param pMax
     *            (max value of progress)
     * @param pResultReceiver
     *            (The calling activity should implement ResultReceiver since it
     *            will be notified of progress and what user has selected.)
     */
    @SuppressWarnings("boxing")
    public static void showProgress(FragmentActivity pOwnerActivity,
                                    String pTag, String pMessage,
                                    int pProgress, int pMax,
                                    ResultReceiver pResultReceiver) {
        Assert.assertNotNull(pOwnerActivity);
        Assert.assertNotNull(pTag);
        Assert.assertNotNull(pMessage);

        Logger.debug(TAG,
                String.format("showProgress: pTag:%s, pProgress:%d, pMax:%s",
                        pTag, pProgress, pMax));

        // A fragment found under pTag whose getDialog() is null is treated like no fragment at all, and a
        // new dialog is created.
        DialogFragment dialogFragment = (DialogFragment) pOwnerActivity.getSupportFragmentManager().findFragmentByTag(pTag);
        // If dialog is null or dismissed then create new instance
        if (dialogFragment == null || dialogFragment.getDialog() == null) {
            final Resources resources = pOwnerActivity.getResources();

            Logger.debug(TAG, "showProgress: Creating new dialog instance.");

            final String title = resources
                    .getString(R.string.PRODUCT_NAME_LONG);
            String okbtn = resources.getString(android.R.string.ok);

            // okbtn fills the positive slot, but the PROGRESS_DLG branch reads only the neutral
            // label, which is replaced with the cancel label below.
            dialogFragment = newInstance(DialogType.PROGRESS_DLG, title,
                    pMessage,
                    okbtn, "", "", "", 0,
                    false, null, null, pResultReceiver);
            // The progress values and the cancel label go in after newInstance and before the
            // fragment is shown, because onCreateDialog(Bundle) reads them when it builds the ProgressDialog.
            final Bundle args = dialogFragment.getArguments();
            args.putInt(CURRENT_PROGRESS_ATTR, pProgress);
            args.putInt(MAX_PROGRESS_ATTR, pMax);
            args.putString(NEUTRAL_BUTTON_ATTR, pOwnerActivity.getString(R.string.CANCEL_ITEM_LABEL));
            // The shared Bundle also points at this dialog's arguments, which the updates at the
            // end of this method write and onSaveInstanceState(Bundle) saves.
            currentArgs = args;
            dialogFragment.setArguments(currentArgs);
            try {
                dialogFragment.show(pOwnerActivity.getSupportFragmentManager(), pTag);
            } catch (IllegalStateException e) {
                Logger.warning(TAG,"Tried to display progress dialog past fragments onSaveInstanceState");
            }
            // Looked up again after showing. If showing threw or nothing is registered under pTag,
            // the null check below skips the update.
            dialogFragment = (DialogFragment) pOwnerActivity.getSupportFragmentManager().findFragmentByTag(pTag);
        }
        // For safety check the dialog exists
        if (dialogFragment != null) {
            Logger.debug(TAG,"showProgress: Updating previous dialog instance.");

            // Update the progress
            final ProgressDialog dialog = (ProgressDialog) dialogFragment.getDialog();
            // The fragment can exist while its dialog is still null. The values are then still
            // written to currentArgs below.
            if (dialog != null) {
                // Max is set before progress so a value above the old max is not clipped. With an
                // old max of 100, setting progress 150 first would leave it at 100 before the max
                // rises to 200.
                dialog.setMax(pMax);
                dialog.setProgress(pProgress);
            }
            // Keeping the latest values in the fragment's arguments means a saved state restores
            // them rather than the values at creation.
            dialogFragment.getArguments().putInt(CURRENT_PROGRESS_ATTR, pProgress);
            dialogFragment.getArguments().putInt(MAX_PROGRESS_ATTR, pMax);
        }
    }

    /**
     * Displays a spinner on the same screen where user is in currently.
     *
     * @param pOwnerActivity
     *            (typically calling activity)
     * @param pTag
     *            (Identifier of the dialog. Can be chosen freely by the
     *            developer)
     * @param pMessage
     *            (informative text guiding the user for this operation)
     */
    public static void showSpinner(FragmentActivity pOwnerActivity,
            String pTag, String pMessage) {
        Assert.assertNotNull(pOwnerActivity);
        Assert.assertNotNull(pTag);

        DialogFragment dialogFragment = (DialogFragment) pOwnerActivity.getSupportFragmentManager()
                .findFragmentByTag(pTag);
        // An existing dialog under pTag is reused and only switched to indeterminate, and pMessage
        // is not applied to it. The cast requires that pTag is never used for a dialog that is not
        // a ProgressDialog.
        if (dialogFragment != null && dialogFragment.getDialog() != null) {
            final ProgressDialog dialog = (ProgressDialog) dialogFragment.getDialog();
            dialog.setIndeterminate(true);
        } else {
            final Resources resources = pOwnerActivity.getResources();

            final String title = resources
                    .getString(R.string.PRODUCT_NAME_LONG);
            String okbtn = resources.getString(android.R.string.ok);
            // No ResultReceiver is passed, so the SPINNER_DLG branch of onCreateDialog(Bundle) adds no cancel
            // button even though a cancel label is stored below.
            DialogFragment dialog = newInstance(DialogType.SPINNER_DLG,
                    title, pMessage, okbtn,
                    "", "", "", 0,
                    false,
                    null,
                    null,
                    null);
            // Unlike showProgress, the Bundle is not passed to setArguments() again, and pMessage is only
            // checked by the assertion in newInstance.
            final Bundle args = dialog.getArguments();
            args.putString(NEUTRAL_BUTTON_ATTR, pOwnerActivity.getString(R.string.CANCEL_ITEM_LABEL));
            currentArgs = args;
            try {
                dialog.show(pOwnerActivity.getSupportFragmentManager(), pTag);
            } catch (IllegalStateException e) {
                Logger.warning(TAG, "Tried to display spinner dialog past fragments onSaveInstanceState");
            }
        }
    }

    /**
     * Static helper method for showing a yes/no -dialog.
     */
    public static void showYesNoDialog(FragmentActivity pOwnerActivity,
            String pTag, String pTitle, ResultReceiver pResultReceiverListener) {
        Assert.assertNotNull(pOwnerActivity);
        Assert.assertNotNull(pTag);
        Assert.assertNotNull(pTitle);

        final Resources resources = pOwnerActivity.getResources();
        String title = resources.getString(R.string.PRODUCT_NAME_LONG);
        String okbtn = resources.getString(R.string.YES);
        String cancelbtn = resources.getString(R.string.NO);
        // pTitle is shown as the message. The title is always the product name.
        final DialogFragment dialog = newInstance(DialogType.TWO_BUTTON_DLG, title,
                pTitle, okbtn, cancelbtn, "", "", R.drawable.ic_warning, false, null, null, pResultReceiverListener);
        try {
            dialog.show(pOwnerActivity.getSupportFragmentManager(), pTag);
        } catch (IllegalStateException e) {
            Logger.warning(TAG,"Tried to display dialog past fragments onSaveInstanceState");
        }
    }

    /**
     * Creates a new SyncDialog whose arguments hold the given dialog settings.
     *
     * @param pTitle
     *            (Title of the dialog)
     * @param pMessage
     *            (message of the dialog)
     * @return new SyncDialog instance
     */
    private static SyncDialog newInstance(DialogType pDialogType, String pTitle,
            String pMessage, String pPositiveText, String pNegativeText,
            String pNeutralText, String pDefaultTxt,
            int pIconResourceId, boolean pCheckBox, String pCheckBoxText,
            String pCheckBoxValueProperty,
            ResultReceiver pResultReceiver) {
        // Only the title and the message are asserted. Every other string may be null and is
        // stored as null.
        Assert.assertNotNull(pTitle);
        Assert.assertNotNull(pMessage);

        SyncDialog f = new SyncDialog();

        // Supply input as an argument.
        Bundle args = new Bundle();
        // The type is stored by its ordinal. Reordering or inserting DialogType constants changes
        // how Bundles saved earlier are read back.
        args.putInt(DIALOG_STYLE_ATTR, pDialogType.ordinal());
        args.putString(TITLE_ATTR, pTitle);
        args.putString(MESSAGE_ATTR, pMessage);
        args.putString(POSITIVE_BUTTON_ATTR, pPositiveText);
        args.putString(NEGATIVE_BUTTON_ATTR, pNegativeText);
        args.putString(NEUTRAL_BUTTON_ATTR, pNeutralText);
        args.putString(EDIT_FIELD_TXT_ATTR, pDefaultTxt);
        args.putBoolean(CHECKBOX_ATTR, pCheckBox);
        args.putString(CHECKBOX_TEXT_ATTR, pCheckBoxText);
        args.putString(CHECKBOX_VALUE_PROPERTY_ATTR, pCheckBoxValueProperty);
        args.putInt(ICON_ATTR, pIconResourceId);
        // A null receiver is stored as is. Only the progress and spinner branches of onCreateDialog(Bundle)
        // check it for null before use.
        args.putParcelable(RESULT_RECEIVER_ATTR, pResultReceiver);

        f.setArguments(args);
        f.setCancelable(false);

        return f;
    }

    /**
     * Builds the dialog matching the style stored in the arguments or saved state.
     */
    @Override
    public final Dialog onCreateDialog(Bundle pSavedInstanceState) {
        Dialog tDialog = null;

        // Every branch wraps this context in the same theme a second time before building.
        final Context themedContext =new ContextThemeWrapper(getActivity(), R.style.DIALOG_THEME);

        // Saved state takes precedence over getArguments(). Because onSaveInstanceState(Bundle) copies this fragment's arguments
        // into the saved state, a re-created dialog is rebuilt from whatever they held at save time.
        if (pSavedInstanceState != null) {
            // set currentArgs to savedState
            currentArgs = pSavedInstanceState;
        } else {
            currentArgs = getArguments();
        }
        int iconResourceId = currentArgs.getInt(ICON_ATTR);
        Drawable iconDrawable = null;
        // Ids of 0 or below mean no icon, and a null drawable is then passed to setIcon.
        if (iconResourceId > 0) {
            iconDrawable = themedContext.getResources().getDrawable(iconResourceId);
        }
        //create custom dialog window populated from checkbox layout
        if(currentArgs.getBoolean(CHECKBOX_ATTR)) {
            AlertDialog.Builder tBuilder = null;
            String title = currentArgs.getString(TITLE_ATTR);
            String message = currentArgs.getString(MESSAGE_ATTR);
            String checkboxText = currentArgs.getString(CHECKBOX_TEXT_ATTR);
            String checkboxValueProp = currentArgs.getString(CHECKBOX_VALUE_PROPERTY_ATTR);
            ResultReceiver rr = currentArgs
                    .getParcelable(RESULT_RECEIVER_ATTR);
            final Context customThemedContext =new ContextThemeWrapper(themedContext, R.style.DIALOG_THEME);
            tBuilder = new AlertDialog.Builder(customThemedContext);

            LayoutInflater li = LayoutInflater.from(customThemedContext);
            View v = li.inflate(R.layout.dialog_checkbox, null);
            final CheckBox checkbox = (CheckBox)v.findViewById(R.id.dialog_checkbox);
            tBuilder.setView(v);
            // The initial check state comes from the setting named by checkboxValueProp, not from
            // the arguments.
            checkbox.setChecked(SyncSettings.getBoolean(checkboxValueProp));
            checkbox.setText(checkboxText);
            TextView textView = (TextView)v.findViewById(R.id.dialog_confirm_text);
            textView.setText(message);

            // Unlike the plain one-button dialog, this one is cancelable, and cancel and key
            // events reach rr through their own listeners.
            tBuilder.setNeutralButton(themedContext.getString(R.string.OK), new CheckboxClickListener(checkboxValueProp, checkbox, rr))
                    .setOnCancelListener(new CancelListener(rr))
                    .setView(v)
                    .setTitle(title)
                    .setCancelable(true)
                    .setOnKeyListener(new CancelKeyListener(rr))
                    .setIcon(iconDrawable);

            tDialog = tBuilder.create();
        } else if (DialogType.ONE_BUTTON_DLG.ordinal() == currentArgs
                .getInt(DIALOG_STYLE_ATTR)) {
            AlertDialog.Builder tBuilder = null;
            String title = currentArgs.getString(TITLE_ATTR);
            String message = currentArgs.getString(MESSAGE_ATTR);
            String neutralBtnText = currentArgs
                    .getString(NEUTRAL_BUTTON_ATTR);
            ResultReceiver rr = currentArgs
                    .getParcelable(RESULT_RECEIVER_ATTR);
            final Context customThemedContext =new ContextThemeWrapper(themedContext, R.style.DIALOG_THEME);
            tBuilder = new AlertDialog.Builder(customThemedContext);
            // Not cancelable, so the back key does not close it and the neutral button is the
            // user's way out.
            tBuilder.setTitle(title)
                    .setIcon(iconDrawable)
                    .setMessage(message)
                    .setCancelable(false)
                    .setNeutralButton(neutralBtnText, new DismissClickListener(rr));

            tDialog = tBuilder.create();
        } else if (DialogType.TWO_BUTTON_DLG.ordinal() == currentArgs
                .getInt(DIALOG_STYLE_ATTR)) {
            AlertDialog.Builder tBuilder = null;
            String title = currentArgs.getString(TITLE_ATTR);
            String message = currentArgs.getString(MESSAGE_ATTR);
            String positiveBtnText = currentArgs
                    .getString(POSITIVE_BUTTON_ATTR);
            String negativeBtnText = currentArgs
                    .getString(NEGATIVE_BUTTON_ATTR);
            ResultReceiver rr = currentArgs
                    .getParcelable(RESULT_RECEIVER_ATTR);
            final Context customThemedContext =new ContextThemeWrapper(themedContext, R.style.DIALOG_THEME);
            tBuilder = new AlertDialog.Builder(customThemedContext);

            // One listener serves both buttons and is given this fragment as well as rr.
            SyncDialogClickListener tListener = new SyncDialogClickListener(this,
                    rr);

            tBuilder.setTitle(title)
                    .setIcon(iconDrawable)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(positiveBtnText, tListener)
                    .setNegativeButton(negativeBtnText, tListener);

            tDialog = tBuilder.create();
        } else if (DialogType.ONE_BUTTON_EDIT_TXT_DLG.ordinal() == currentArgs
                .getInt(DIALOG_STYLE_ATTR)) {
            AlertDialog.Builder tBuilder = null;
            String title = currentArgs.getString(TITLE_ATTR);
            String message = currentArgs.getString(MESSAGE_ATTR);
            String neutralBtnText = currentArgs
                    .getString(NEUTRAL_BUTTON_ATTR);
            String defaultEditTxt = currentArgs
                    .getString(EDIT_FIELD_TXT_ATTR);
            ResultReceiver rr = currentArgs
                    .getParcelable(RESULT_RECEIVER_ATTR);
            final Context customThemedContext =new ContextThemeWrapper(themedContext, R.style.DIALOG_THEME);
            LayoutInflater li = LayoutInflater.from(customThemedContext);
            View v = li.inflate(R.layout.dialog_edit_text, null);
            EditText et = (EditText) v
                    .findViewById(R.id.dialog_edit_text_field);
            // A null default leaves the field as the layout inflates it.
            if (defaultEditTxt != null) {
                et.setText(defaultEditTxt);
            }
            tBuilder = new AlertDialog.Builder(customThemedContext);
            tBuilder.setTitle(title)
                    .setIcon(iconDrawable)
                    .setView(v)
                    .setMessage(message)
                    .setCancelable(true)
                    .setNeutralButton(neutralBtnText,
                            new TextInputClickListener(rr, et))
                    .setOnCancelListener(new DismissCancelListener(rr))
                    .setOnKeyListener(new BackKeyListener(rr));

            tDialog = tBuilder.create();
            // Cancelable is set again on the built dialog, matching the builder setting.
            tDialog.setCancelable(true);
        } else if (DialogType.PROGRESS_DLG.ordinal() == currentArgs
                .getInt(DIALOG_STYLE_ATTR)) {
            String title = currentArgs.getString(TITLE_ATTR);
            String message = currentArgs.getString(MESSAGE_ATTR);
            String neutralBtnText = currentArgs
                    .getString(NEUTRAL_BUTTON_ATTR);
            int currentValue = currentArgs.getInt(CURRENT_PROGRESS_ATTR);
            int maxValue = currentArgs.getInt(MAX_PROGRESS_ATTR);
            ResultReceiver rr = currentArgs
                    .getParcelable(RESULT_RECEIVER_ATTR);

            Logger.debug(TAG,String.format(
                    "progressDialog: pCurrentValue:%d, pMaxValue:%d",
                    currentValue, maxValue));

            final Context customThemedContext =new ContextThemeWrapper(themedContext, R.style.DIALOG_THEME);
            ProgressDialog            tPrgsDlg = new ProgressDialog(customThemedContext);

            tPrgsDlg.setIndeterminate(false);
            tPrgsDlg.setMessage(message);
            tPrgsDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            tPrgsDlg.setProgress(currentValue);
            tPrgsDlg.setMax(maxValue);
            // Without a receiver, no neutral button is added.
            if (rr != null) {
                tPrgsDlg.setButton(DialogInterface.BUTTON_NEUTRAL,
                                   neutralBtnText,
                                   new ReplyClickListener(rr));
            }
            tDialog = tPrgsDlg;
        } else if (DialogType.SPINNER_DLG.ordinal() == currentArgs
                .getInt(DIALOG_STYLE_ATTR)) {
            String title = currentArgs.getString(TITLE_ATTR);
            String message = currentArgs.getString(MESSAGE_ATTR);
            String neutralBtnText = currentArgs
                    .getString(NEUTRAL_BUTTON_ATTR);
            ResultReceiver rr = currentArgs
                    .getParcelable(RESULT_RECEIVER_ATTR);

            final Context customThemedContext =new ContextThemeWrapper(themedContext, R.style.DIALOG_THEME);
            ProgressDialog  progressDialog = new ProgressDialog(customThemedContext);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            if (rr != null) {
                // The spinner puts its cancel label on the negative button, while the progress
                // dialog uses the neutral one.
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, neutralBtnText,
                        new SpinnerCancelListener(rr));
            }
            tDialog = progressDialog;
        } else {
            // Assert.fail throws, so an unmatched type never returns null from this method.
            Assert
                    .fail("Invalid dialog style attribute in SyncDialog");
        }
        return tDialog;
    }

    /**
     * Stores the current dialog arguments in the saved state.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // keep the current arguments so the dialog can be rebuilt from the saved state
        outState.putAll(getArguments());
        // Whatever this fragment's arguments hold at this moment is what onCreateDialog(Bundle) rebuilds
        // from after re-creation.
        super.onSaveInstanceState(outState);
    }

    /**
     * Reapplies the progress values to the dialog from getDialog() if it is a ProgressDialog, a spinner
     * included. Missing keys read as 0.
     */
    @Override
    public final void onStart() {
        super.onStart();
        // initialize the progress dialog
        Dialog tDialog = getDialog();
        if (tDialog != null && tDialog instanceof ProgressDialog) {
            Bundle args = getArguments();
            if (args == null) {
                Logger.debug(TAG, "onStart: args was null!");
            } else {
                int currentValue = args.getInt(CURRENT_PROGRESS_ATTR);
                int maxValue = args.getInt(MAX_PROGRESS_ATTR);

                Logger.debug(TAG,
                        String.format(
                                "onStart: args.CURRENT_PROGRESS:%d, TOTAL:%d",
                                currentValue, maxValue));

                final ProgressDialog tPrgsDlg = (ProgressDialog) tDialog;
                tPrgsDlg.setMax(maxValue);
                tPrgsDlg.setProgress(currentValue);
            }
        }
    }

    /**
     * Dismisses the dialog effectively removing it from FragmentManager.
     */
    public static void dismissFragment(FragmentManager pfragmentManager, String pTag) {
        // A null manager is only logged, and nothing is thrown.
        if (pfragmentManager == null) {
            Logger.error(TAG, "Fragmentmanager is null");
        } else {
            final Fragment prevInstance = pfragmentManager.findFragmentByTag(pTag);
            // A tag with no fragment does nothing, so a second call for the same tag has no
            // effect.
            if (prevInstance != null) {
                final FragmentTransaction tft = pfragmentManager.beginTransaction();
                tft.remove(prevInstance);
                tft.commitAllowingStateLoss();
            }
        }
    }


    /**
     * @param fm The fragmentmanager the destroyed dialog is associated to
     * @param pTag The identifier of the dialog
     */
    public static void dismissDialog(FragmentManager fm, String pTag) {
        dismissFragment(fm, pTag);
    }


    /**
     * Hides the dialog effectively removing the fragment its associated to from the FragmentManager
     * @param fm  The fragmentmanager to remove the fragment from
     * @param pTag The identifier tag of the dialog fragment
     */
    public static void hideDialog(FragmentManager fm, String pTag) {
        // Identical to dismissDialog, since both only delegate to dismissFragment.
        dismissFragment(fm, pTag);
    }
}
