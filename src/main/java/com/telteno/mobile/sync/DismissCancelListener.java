/*
 * On dialog cancel, dismisses the dialog and sends RESULT_CANCELED with the cancelled flag to the
 * receiver, if one was supplied.
 */
package com.telteno.mobile.sync;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;

final class DismissCancelListener implements DialogInterface.OnCancelListener
{
   final ResultReceiver receiver;

   DismissCancelListener(ResultReceiver receiver_)
   {
      receiver = receiver_;
   }

   public final void onCancel(DialogInterface dialog) {
      // Dismiss is called here, not cancel as in CancelListener.
      dialog.dismiss();

      // User cancelled the dialog
      if(receiver != null) {
         Bundle answer = new Bundle();
         answer.putBoolean("SyncDialogFragment.Query.Cancelled", true);
         receiver.send(Activity.RESULT_CANCELED, answer);
      }
   }
}
