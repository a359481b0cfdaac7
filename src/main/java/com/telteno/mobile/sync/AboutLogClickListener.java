/*
 * Handles the click on the About screen's diagnostics-log control by picking one of three
 * confirmation dialogs and showing it through AboutActivity. If logging is on, it shows the
 * recording-stopped dialog with a send-logs button. If logging is off but log files remain, it
 * asks whether to delete them. Otherwise it asks whether to start recording. Each path first calls
 * hideLogConfirmation, then stores the new dialog in the activity's logConfirmationDialog field
 * and shows it under the same fragment tag. Each path's callback object is built around this
 * listener, so it can reach the activity.
 */
package com.telteno.mobile.sync;

import android.os.Bundle;
import android.view.View;

import com.telteno.mobile.sync.dialogs.LogConfirmationDialog;
import com.telteno.mobile.sync.util.Logger;

/**
 * Click listener for logs
 */
final class AboutLogClickListener implements View.OnClickListener {
    /**
     * The activity supplies the strings and the fragment manager, and it holds the dialog field
     * that every path overwrites.
     */
    final AboutActivity activity;

    AboutLogClickListener(AboutActivity activity) {
        this.activity = activity;
    }

    AboutLogClickListener(AboutActivity activity, byte marker) {
        this(activity);
    }

    @Override
    public final void onClick(View v) {
        // nextLogState ends as the opposite of Logger.isLogging(), so the first branch below is
        // taken when logging is currently on.
        boolean nextLogState = false;
        if (!Logger.isLogging())
            nextLogState = true;
        Logger.debug("AboutActivity", "next logState:" + nextLogState);
        if ((!nextLogState) && Logger.isLogging()) {
            activity.hideLogConfirmation();
            activity.logConfirmationDialog = new LogConfirmationDialog();
            // Each of the three dialogs gets its own callback class, and each is constructed with
            // this listener.
            activity.logConfirmationDialog.setListener(new SettingsDialogListener(this));
            Bundle args = new Bundle();
            args.putString(LogConfirmationDialog.TITLE_ARG, activity.getString(R.string.RECORD_DIAGNOSTICS_STOPPED_TITLE_ANDROID));
            args.putString(LogConfirmationDialog.BODY_TEXT_ARG, activity.getString(R.string.RECORD_DIAGNOSTICS_STOPPED_LABEL_ANDROID));
            args.putString(LogConfirmationDialog.POSITIVE_BUTTON_ARG, activity.getString(R.string.SEND_LOGS_BUTTON_LABEL_ANDROID));
            args.putString(LogConfirmationDialog.NEGATIVE_BUTTON_ARG, activity.getString(R.string.OK));
            activity.logConfirmationDialog.setArguments(args);
            activity.logConfirmationDialog.show(activity.getSupportFragmentManager(), AboutActivity.LOG_CONFIRMATION_DLG_TAG);
        } else if (Logger.getLogFiles().size() > 0) {
            // Reached when logging is off and at least one log file exists. An empty list falls
            // through to the record prompt.
            activity.hideLogConfirmation();
            activity.logConfirmationDialog = new LogConfirmationDialog();
            activity.logConfirmationDialog.setListener(new DialogCallbackAdapter(this));
            Bundle args = new Bundle();
            args.putString(LogConfirmationDialog.TITLE_ARG, activity.getString(R.string.DELETE_OLD_LOGS_TITLE_ANDROID));
            // The text from Logger.getLogSummary is inserted into the localized body string
            // through String.format.
            args.putString(LogConfirmationDialog.BODY_TEXT_ARG, String.format(activity.getString(R.string.DELETE_LOGS_LABEL_ANDROID), Logger.getLogSummary()));
            args.putString(LogConfirmationDialog.POSITIVE_BUTTON_ARG, activity.getString(R.string.YES));
            args.putString(LogConfirmationDialog.NEGATIVE_BUTTON_ARG, activity.getString(R.string.NO));
            activity.logConfirmationDialog.setArguments(args);
            activity.logConfirmationDialog.show(activity.getSupportFragmentManager(), AboutActivity.LOG_CONFIRMATION_DLG_TAG);
        } else {
            showRecordDiagnosticsDialog();
        }
    }

    /**
     * Shows the start-recording prompt with OK and Cancel buttons. onClick uses it when logging is
     * off and no log files exist. It is package-visible, so other classes in this package can
     * reach it through this listener.
     */
    final void showRecordDiagnosticsDialog() {
        activity.hideLogConfirmation();
        activity.logConfirmationDialog = new LogConfirmationDialog();
        activity.logConfirmationDialog.setListener(new SettingToggleListener(this));
        Bundle args = new Bundle();
        args.putString(LogConfirmationDialog.TITLE_ARG, activity.getString(R.string.RECORD_DIAGNOSTICS_TITLE_ANDROID));
        args.putString(LogConfirmationDialog.BODY_TEXT_ARG, activity.getString(R.string.RECORD_DIAGNOSTICS_LABEL_ANDROID));
        args.putString(LogConfirmationDialog.POSITIVE_BUTTON_ARG, activity.getString(R.string.OK));
        args.putString(LogConfirmationDialog.NEGATIVE_BUTTON_ARG, activity.getString(R.string.CANCEL_ITEM_LABEL));
        activity.logConfirmationDialog.setArguments(args);
        activity.logConfirmationDialog.show(activity.getSupportFragmentManager(), AboutActivity.LOG_CONFIRMATION_DLG_TAG);
    }
}
