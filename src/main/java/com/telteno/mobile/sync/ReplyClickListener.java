/*
 * Forwards the clicked button id to the receiver with no Bundle and without calling dismiss; the
 * receiver must be non-null because it is not checked.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.os.ResultReceiver;

final class ReplyClickListener implements DialogInterface.OnClickListener
{
   final ResultReceiver receiver;

   ReplyClickListener(ResultReceiver receiver_)
   {
      receiver = receiver_;
   }

   public final void onClick(DialogInterface dialog, int id) {
      // Clicked button is sent to the receiver
      receiver.send(id, null);
   }
}
