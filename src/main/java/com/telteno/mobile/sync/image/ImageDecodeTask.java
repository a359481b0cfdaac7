/*
 * Decodes an image file in the background and delivers the bitmap to every registered listener on
 * completion. The listeners' flags choose how decoding works: any listener reporting isDetached
 * selects the EXIF-aware path, which also rotates the image, and any listener reporting
 * isCancelled relaxes that path's sample size. When a released listener was served a non-null
 * bitmap, the result is also stored in the memory thumbnail cache under the file name. The task
 * then drops its own reference to the bitmap.
 */
package com.telteno.mobile.sync.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.util.AsyncTaskBase;
import com.telteno.mobile.sync.util.IoUtils;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class ImageDecodeTask extends AsyncTaskBase {

    private static  final String TAG = ImageDecodeTask.class.getSimpleName();

    private final File file;
    private final ContentMedia request;
    private final Set listeners;
    private final boolean fromCache;
    private Bitmap bitmap;
    private boolean downsample = true;
    private boolean withExif = false;

    public ImageDecodeTask(Set listeners, ContentMedia request,
            File file, boolean cached) {
        this.listeners = listeners;
        this.request = request;
        this.file = file;
        this.fromCache = cached;
        // Reset before the loop so each flag ends up true only if at least one listener asks for
        // it; this overrides the field initializer.
        downsample = false;
        for (Object i : this.listeners) {
            if (((ThumbnailListener)i).isCancelled()) {
            	downsample = true;
            }
            if (((ThumbnailListener)i).isDetached()) {
            	withExif = true;
            }
        }
    }

    public ImageDecodeTask(ThumbnailListener listener,
            ContentMedia request, File file, boolean cached) {
        // The delegated constructor sees an empty set, so its loop sets nothing, and the flags are
        // then taken from the single listener.
        this(new HashSet(), request, file, cached);
        this.listeners.add(listener);
        this.downsample = listener.isCancelled();
        this.withExif = listener.isDetached();
    }

    @Override
	protected Object doInBackground(final Object[] args) {
        Thread.currentThread().setName("ImageDecoderTask");

        // A null file yields a null bitmap, which the listeners still receive in onPostExecute.
        if (this.file != null) {
            if(withExif) {
                this.bitmap = readImageWithExif(this.file, this.downsample);
            } else {
                this.bitmap = readImage(this.file);
            }            
        } else {
            this.bitmap = null;
        }
        
        return null;        
    }

    @Override
	protected void onPostExecute(final Object result) {
        boolean saveMem = false;
        
        for (Object i : this.listeners) {
            ((ThumbnailListener)i).onComplete(this.request, this.bitmap, this.fromCache);
            // Only released listeners can switch saving on, and they set it to whether a bitmap
            // exists, so caching needs at least one released listener and a non-null bitmap.
            saveMem = ((ThumbnailListener)i).isReleased()? (this.bitmap != null) : saveMem;
        }

        if (saveMem) {
            ThumbnailCache.putMemoryThumbnail(this.file.getName(), this.bitmap);
        }

        // The listeners hold the bitmap now; clearing the field keeps the finished task from
        // pinning it.
        this.bitmap = null;
    }

    public static Bitmap readImage(final File file) {
        Logger.debug(TAG, "readImage");
        // A missing or empty file has length 0 and gives null; otherwise the image is decoded at
        // full size.
        return file.length() > 0? decodeSampled(file, 1): null;
    }

    public static Bitmap readImageWithExif(final File file, final boolean downsample) {

        Logger.debug(TAG, "readImageWitExif");
        Bitmap bitmap = null;
        if (file.length() > 0) {
            try {
                float rotate = 0.0f;
                ExifInterface ie = new ExifInterface(file.getAbsolutePath());
                // Only the three pure rotations are handled; normal, mirrored or absent
                // orientation leaves rotate at 0.
                switch (ie.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90.0f;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180.0f;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270.0f;
                        break;
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode reads the dimensions without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                int size = Math.max(options.outHeight, options.outWidth);
                // With downsample false every image is halved; with it true only images whose
                // longer side exceeds 2048 are halved, e.g. 3000x2000 gives 2 and 1600x1200 gives
                // 1.
                bitmap = decodeSampled(file, !downsample || size > 2048? 2: 1);
                if (rotate > 0.0 && bitmap != null) {
                    Matrix matrix = new Matrix();
                    matrix.preRotate(rotate);
                    final Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        matrix, false);
                    // The unrotated source is recycled at once because the rotated copy is a
                    // separate bitmap.
                    bitmap.recycle();
                    bitmap = rotatedBitmap;
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (java.lang.OutOfMemoryError e) {
                Logger.e(TAG, "Could not load image. Not enough memory.");
                bitmap = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    private static Bitmap decodeSampled(final File file, final int sampleSize) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inTempStorage = new byte[16 * 1024];
            // RGB_565 stores two bytes per pixel instead of four and drops alpha.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inSampleSize = sampleSize;

            // On API level 10 and below, the purgeable and input-shareable options are set and the
            // file descriptor is decoded; the stream is closed in every case.
            if (Build.VERSION_CODES.GINGERBREAD_MR1 >= Build.VERSION.SDK_INT) {
                opts.inPurgeable = true;
                opts.inInputShareable = true;
                FileInputStream stream = null;
                try {
                    stream = new FileInputStream(file);
                    bitmap = BitmapFactory.decodeFileDescriptor(stream.getFD(), null, opts);
                } finally {
                	IoUtils.closeQuietly(stream);
                }
            } else {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            }
        } catch (java.lang.OutOfMemoryError e) {
            Logger.e(TAG, "Could not load image. Not enough memory.");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}
