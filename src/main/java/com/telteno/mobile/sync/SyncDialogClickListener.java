/*
 * Dismisses the dialog passed to the callback, not the stored SyncDialog, then sends the clicked
 * button id with no Bundle to the optional receiver.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.os.ResultReceiver;

final class SyncDialogClickListener implements DialogInterface.OnClickListener
{
   final SyncDialog dialog;
   final ResultReceiver receiver;

   SyncDialogClickListener(SyncDialog dialog_, ResultReceiver receiver_)
   {
      dialog = dialog_;
      receiver = receiver_;
   }

   public final void onClick(DialogInterface di, int which) {
      di.dismiss();
      if(receiver != null) {
         receiver.send(which, null);
      }
   }
}
