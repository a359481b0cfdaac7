package com.telteno.mobile.sync.dialogs;

import android.support.v4.app.FragmentActivity;

/**
 * Listener class for communicating the result of choosing an operation from the
 * dialog.
 */
public interface OperationCallback {

    /**
     * Invoked when an operation has been selected.
     *
     * @param operationID The id of operation that was chosen.
     * @param activity Reference to the activity for continuation.
     */
    void onOperationSelected(int operationID, FragmentActivity activity);
}
