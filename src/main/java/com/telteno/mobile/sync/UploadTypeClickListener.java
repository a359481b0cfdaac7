package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.os.Build;

final class UploadTypeClickListener implements DialogInterface.OnClickListener
{
   final UploadActivity activity;

   UploadTypeClickListener(UploadActivity activity_)
   {
      activity = activity_;
   }

   /**
    * Positions 0, 1 and 2 pick image, audio and video; any other position picks all files.
    */
   public final void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      // Before KitKat a MIME-filtered chooser is used. From KitKat on, the document picker gets a
      // MediaType code, for example 12 for images.
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
         switch(which) {
            case 0:
               activity.startFileChooser("image/*");
               break;
            case 1:
               activity.startFileChooser("audio/*");
               break;
            case 2:
               activity.startFileChooser("video/*");
               break;
            default:
               activity.startFileChooser("file/*");

         }
      } else {
         switch(which) {
            case 0:
               activity.openDocumentPicker(MediaType.Image.code);
               break;
            case 1:
               activity.openDocumentPicker(MediaType.Audio.code);
               break;
            case 2:
               activity.openDocumentPicker(MediaType.Video.code);
               break;
            default:
               activity.openDocumentPicker(MediaType.File.code);

         }
      }
   }
}
