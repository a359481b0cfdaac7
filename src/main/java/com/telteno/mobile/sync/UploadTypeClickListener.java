/*
 * Turns the chosen item of the upload type dialog into a picker launch: item 0 is image, 1 audio,
 * 2 video and any other index a file. Before KitKat a MIME type picker opens; on later versions
 * the device content picker opens with a MediaType code.
 */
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

   public final void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
         switch(which) {
            case 0:
               UploadActivity.openPicker(activity, "image/*");
               break;
            case 1:
               UploadActivity.openPicker(activity, "audio/*");
               break;
            case 2:
               UploadActivity.openPicker(activity, "video/*");
               break;
            default:
               UploadActivity.openPicker(activity, "file/*");

         }
      } else {
         switch(which) {
            case 0:
               UploadActivity.openDeviceContentPicker(activity, MediaType.Image.code);
               break;
            case 1:
               UploadActivity.openDeviceContentPicker(activity, MediaType.Audio.code);
               break;
            case 2:
               UploadActivity.openDeviceContentPicker(activity, MediaType.Video.code);
               break;
            default:
               UploadActivity.openDeviceContentPicker(activity, MediaType.File.code);

         }
      }
   }
}
