/*
 * Handles Back key events for a dialog: a non-repeated Back event dismisses it and, when a
 * receiver exists, sends RESULT_CANCELED with the cancelled flag set in a Bundle.
 */
package com.telteno.mobile.sync;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.KeyEvent;

final class CancelKeyListener implements DialogInterface.OnKeyListener
{
   final ResultReceiver receiver;

   CancelKeyListener(ResultReceiver receiver_)
   {
      receiver = receiver_;
   }

   public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
   {
      boolean ret = false;
      // Only Back events with no repeat are consumed by returning true; other keys and
      // auto-repeats return false and fall through to the dialog's own key handling.
      if(KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0) {
         dialog.dismiss();
         ret = true;

         // User cancelled the dialog
         if(receiver != null) {
            Bundle answer = new Bundle();
            answer.putBoolean("SyncDialogFragment.Query.Cancelled", true);
            receiver.send(Activity.RESULT_CANCELED, answer);
         }
      }
      return ret;
   }
}
