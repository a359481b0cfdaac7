/*
 * Finishes the upload activity when the dialog is cancelled, so backing out of the dialog also
 * closes the screen.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;

final class UploadCancelListener implements DialogInterface.OnCancelListener
{
   final UploadActivity activity;

   UploadCancelListener(UploadActivity activity_)
   {
      activity = activity_;
   }

   public final void onCancel(DialogInterface dialog) {
      activity.finish();
   }
}
