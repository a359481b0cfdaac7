package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.os.ResultReceiver;

final class SpinnerCancelListener implements DialogInterface.OnClickListener
{
   final ResultReceiver receiver;

   SpinnerCancelListener(ResultReceiver receiver_)
   {
      receiver = receiver_;
   }

   /**
    * Dismisses the spinner and sends the cancel button id as the result code, with no data.
    */
   public final void onClick(DialogInterface dialog, int id) {
      dialog.dismiss();
      receiver.send(id, null);
   }
}
