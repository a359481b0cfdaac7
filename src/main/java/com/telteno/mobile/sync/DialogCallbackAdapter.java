/*
 * Receives a yes/no answer: on yes it first clears the stored logs. In both cases it then asks the
 * about-log listener to show the record-diagnostics dialog.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.dialogs.BooleanListener;
import com.telteno.mobile.sync.util.Logger;

final class DialogCallbackAdapter implements BooleanListener {
    final AboutLogClickListener listener;

    DialogCallbackAdapter(AboutLogClickListener aboutLogClickListener) {
        this.listener = aboutLogClickListener;
    }

    @Override
    public final void onChanged(boolean newValue) {
        if (newValue) {
            Logger.clearLogs();
        }
        this.listener.showRecordDiagnosticsDialog();
    }
}
